// Stand-in for the CookiePersistor interface of franmontiel's PersistentCookieJar (served only by
// JitPack, which this build does not use): where a PersistentCookieJar keeps its cookies.
package com.franmontiel.persistentcookiejar.persistence;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

public interface CookiePersistor {

    List<Cookie> loadAll();

    void saveAll(Collection<Cookie> cookies);

    void removeAll(Collection<Cookie> cookies);

    void clear();
}
