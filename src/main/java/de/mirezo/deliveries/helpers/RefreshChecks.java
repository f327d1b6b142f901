/*
 * Combines the running-refresh flag with the network state into one wait check.
 */
package de.mirezo.deliveries.helpers;

import android.content.Context;

import de.mirezo.deliveries.RefreshIndicator;
import de.mirezo.deliveries.network.NetworkState;

/**
 * Conditions under which the background refresh has to wait.
 */
public final class RefreshChecks {

    /**
     * True while a refresh is running and, unless ignoreNetwork is set, while the device is
     * offline.
     */
    public static boolean check(final Context context, final boolean ignoreNetwork) {
        // Short-circuits: while refreshing the network is not queried; with ignoreNetwork true, no
        // refresh running and the device offline, the result is false.
        return RefreshIndicator.isRefreshing() || (!ignoreNetwork && !NetworkState.isOnline(context, false));
    }
}
