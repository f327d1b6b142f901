// Stand-in for PersistentCookieJar of franmontiel's PersistentCookieJar (served only by JitPack,
// which this build does not use): an OkHttp cookie jar held in memory and kept by a persistor.
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Unlike the library's PersistentCookieJar, which implements its ClearableCookieJar with
 * clearSession as well as clear, this stub implements only OkHttp's CookieJar and has no
 * clearSession.
 */
public class PersistentCookieJar implements CookieJar {

    private final SetCookieCache cache;
    private final CookiePersistor persistor;

    public PersistentCookieJar(final SetCookieCache cache, final CookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
        cache.addAll(persistor.loadAll());
    }

    @Override
    public synchronized void saveFromResponse(final HttpUrl url, final List<Cookie> cookies) {
        cache.addAll(cookies);
        // Session cookies stay in memory only.
        final List<Cookie> persistent = new ArrayList<>();
        for (final Cookie cookie : cookies) {
            if (cookie.persistent()) persistent.add(cookie);
        }
        persistor.saveAll(persistent);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(final HttpUrl url) {
        final List<Cookie> expired = new ArrayList<>();
        final List<Cookie> matching = new ArrayList<>();
        for (final Iterator<Cookie> it = cache.iterator(); it.hasNext(); ) {
            final Cookie cookie = it.next();
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                expired.add(cookie);
                it.remove();
            } else if (cookie.matches(url)) {
                matching.add(cookie);
            }
        }
        persistor.removeAll(expired);
        return matching;
    }

    /**
     * Drops every cookie, in memory and persisted.
     */
    public synchronized void clear() {
        cache.clear();
        persistor.clear();
    }
}
