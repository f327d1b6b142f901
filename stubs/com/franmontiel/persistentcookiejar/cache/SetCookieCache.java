// Stand-in for SetCookieCache of franmontiel's PersistentCookieJar (served only by JitPack, which
// this build does not use): the in-memory cookies of a jar, one per name, domain and path.
package com.franmontiel.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;

public class SetCookieCache implements Iterable<Cookie> {

    private final List<Cookie> cookies = new ArrayList<>();

    public void addAll(final Collection<Cookie> added) {
        for (final Cookie cookie : added) {
            for (final Iterator<Cookie> it = cookies.iterator(); it.hasNext(); ) {
                final Cookie stored = it.next();
                // Matches on name, domain and path only; the library also compares the secure and
                // host-only flags.
                if (stored.name().equals(cookie.name()) && stored.domain().equals(cookie.domain()) && stored.path().equals(cookie.path())) {
                    it.remove();
                }
            }
            cookies.add(cookie);
        }
    }

    public void clear() {
        cookies.clear();
    }

    @Override
    public Iterator<Cookie> iterator() {
        return cookies.iterator();
    }
}
