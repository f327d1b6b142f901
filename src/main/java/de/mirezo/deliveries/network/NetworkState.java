/*
 * Reads the ConnectivityManager's active network on every call, without caching; with no active
 * network each check returns false.
 */
package de.mirezo.deliveries.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the active network connection.
 */
public final class NetworkState {

    /**
     * The flag is false at every call and its use is not shown.
     */
    public static boolean isOnline(final Context context, final boolean unused) {
        final NetworkInfo network = getActiveNetwork(context);
        // isConnected is false while the network is still connecting.
        return network != null && network.isConnected();
    }

    public static boolean isWifi(final Context context) {
        final NetworkInfo network = getActiveNetwork(context);
        // Only the Wi-Fi type counts; mobile, ethernet and other types give false.
        return network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isRoaming(final Context context) {
        final NetworkInfo network = getActiveNetwork(context);
        return network != null && network.isRoaming();
    }

    private static NetworkInfo getActiveNetwork(final Context context) {
        // getActiveNetworkInfo returns null when there is no default network, which each caller
        // above checks.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
