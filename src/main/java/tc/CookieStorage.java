/*
 * CookiePersistor that stores each cookie as one SharedPreferences entry. The key is built from
 * https, domain, path and name; the value is the cookie's text. loadAll first wipes the file when
 * its stored version differs from getVersion(), then parses every other entry back. saveAll and
 * removeAll gather their edits into one apply, and clear keeps the version entry.
 */
package tc;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Keeps the cookies of a PersistentCookieJar in the SharedPreferences file prefsName. Cookies
 * stored under another getVersion() are dropped when loaded.
 */
public class CookieStorage implements CookiePersistor {

    private static final String VERSION_KEY = "version";

    private final SharedPreferences preferences;

    /**
     * The flag is false at every call and its use is not shown.
     */
    public CookieStorage(final Context context, final String prefsName, final boolean unused) {
        preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public int getVersion() {
        return 0;
    }

    @Override
    public List<Cookie> loadAll() {
        // A missing version reads as -1, so a new file is cleared and stamped on the first load. A
        // subclass that returns a different getVersion() makes every stored cookie be dropped.
        if (preferences.getInt(VERSION_KEY, -1) != getVersion()) {
            preferences.edit().clear().putInt(VERSION_KEY, getVersion()).apply();
        }
        final List<Cookie> cookies = new ArrayList<>();
        // apply() updates the in-memory map at once, so getAll here already sees the cleared file.
        for (final Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (VERSION_KEY.equals(entry.getKey())) continue;
            // The key starts with the URL the cookie belongs to, the value is its Set-Cookie text.
            final Cookie cookie = Cookie.parse(HttpUrl.get(StringUtils.substringBefore(entry.getKey(), "|")), (String) entry.getValue());
            cookies.add(cookie);
        }
        return cookies;
    }

    @Override
    public void saveAll(final Collection<Cookie> cookies) {
        final SharedPreferences.Editor editor = preferences.edit();
        for (final Cookie cookie : cookies) {
            // Domain, path and name make up the key, so saving a cookie with the same three
            // overwrites the old entry. toString() gives the Set-Cookie style text that loadAll
            // parses.
            editor.putString(keyOf(cookie), cookie.toString());
        }
        editor.apply();
    }

    @Override
    public void removeAll(final Collection<Cookie> cookies) {
        final SharedPreferences.Editor editor = preferences.edit();
        for (final Cookie cookie : cookies) {
            editor.remove(keyOf(cookie));
        }
        editor.apply();
    }

    @Override
    public void clear() {
        // The version stays, so cookies saved after clearing are still loaded.
        preferences.edit().clear().putInt(VERSION_KEY, getVersion()).apply();
    }

    private static String keyOf(final Cookie cookie) {
        // The scheme is always https, whatever the cookie's origin. The name after "|" keeps
        // cookies on the same path apart.
        return "https://" + cookie.domain() + cookie.path() + "|" + cookie.name();
    }
}
