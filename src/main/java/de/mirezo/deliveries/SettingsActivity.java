/*
 * Shows the app's settings from the preferences XML and reacts to changes while it is in the
 * foreground: turning the refresh service off stops it, any other refresh setting re-runs the
 * service at once, and changing the provider sort asks for a restart.
 */
package de.mirezo.deliveries;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.mirezo.deliveries.service.AppRestartService;
import de.mirezo.deliveries.service.RefreshService;

/**
 * The settings the refresh service and the provider list read.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and dropped again in onPause, so changes only reach this screen while it
        // is resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        // Checked before the prefix branch because this key also starts with REFRESH_; switching
        // it back on (true) falls through to refreshNow.
        if ("REFRESH_SERVICE_ENABLED".equals(key) && !prefs.getBoolean(key, true)) {
            RefreshService.stopRefreshService(getApplicationContext());
        } else if (key.startsWith("REFRESH_")) {
            // A changed setting makes the armed alarm stale, so the service runs and arms it anew.
            RefreshService.refreshNow(getApplicationContext(), false);
        } else if ("PROVIDER_SORT_BY_USAGE".equals(key)) {
            // Provider.sortByUsage keeps the value until the app restarts.
            AppRestartService.showRestartDialog(this);
        }
    }
}
