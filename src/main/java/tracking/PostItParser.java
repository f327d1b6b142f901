/*
 * CookieJar that keeps the cookies of one lookup in a list held only in memory, so the cookies
 * from a form page go with the POST that follows. Both methods are synchronized on the instance,
 * so calls from several threads of one client take turns on the list.
 */
package tracking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * In-memory cookie jar of one lookup, so that cookies of a form prefetch are sent with the POST
 * that follows.
 */
public class PostItParser implements CookieJar {

    private final List<Cookie> cookies = new ArrayList<>();

    @Override
    public synchronized void saveFromResponse(final HttpUrl url, final List<Cookie> received) {
        for (final Cookie cookie : received) {
            // A cookie replaces the stored one with the same name, domain and path.
            for (final Iterator<Cookie> it = cookies.iterator(); it.hasNext(); ) {
                final Cookie stored = it.next();
                if (stored.name().equals(cookie.name()) && stored.domain().equals(cookie.domain()) && stored.path().equals(cookie.path())) {
                    it.remove();
                }
            }
            cookies.add(cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(final HttpUrl url) {
        final List<Cookie> matching = new ArrayList<>();
        final long now = System.currentTimeMillis();
        for (final Iterator<Cookie> it = cookies.iterator(); it.hasNext(); ) {
            final Cookie cookie = it.next();
            // Expired cookies are dropped while reading, so the list shrinks on loads, not on
            // saves. matches() applies OkHttp's domain, path and secure checks.
            if (cookie.expiresAt() < now) {
                it.remove();
            } else if (cookie.matches(url)) {
                matching.add(cookie);
            }
        }
        // A new list is returned each time, so the caller cannot change the jar's own list.
        return matching;
    }
}
