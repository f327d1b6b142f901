/*
 * Reads a setting by key from the app's shared preferences and gives the empty string when the key
 * is absent.
 */
package helpers;

import settings.Prefs;

/**
 * Configuration values the app receives from its server (rc.Config in the first commit), kept in
 * the app's settings; "" for a value that was not received.
 */
public final class Config {

    public static String getString(final String key) {
        return Prefs.getPreferences().getString(key, "");
    }
}
