/*
 * Reads the app's default SharedPreferences through the context from Deliveries.getContext(). On
 * that store it keeps an installation id: a random UUID made on the first call and returned
 * unchanged afterwards.
 */
package settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

import de.mirezo.deliveries.Deliveries;

/**
 * The app's settings.
 */
public final class Prefs {

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(Deliveries.getContext());
    }

    /**
     * An id of this installation, created on first use and then kept in the settings.
     */
    public static synchronized String getUniqueId() {
        final SharedPreferences preferences = getPreferences();
        // Synchronized so that two threads cannot each make a different id on the first call.
        // apply() writes to disk later, but it updates the in-memory value at once, so the next
        // getString already sees the id.
        String id = preferences.getString("UNIQUE_ID", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("UNIQUE_ID", id).apply();
        }
        return id;
    }
}
