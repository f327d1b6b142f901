/*
 * Keeps a process-wide refreshing flag and sends an app-internal broadcast every time the flag is
 * set, even when the value has not changed.
 */
package de.mirezo.deliveries;

import android.content.Context;
import android.content.Intent;

/**
 * Whether a refresh is running in this process; each change is broadcast within the app.
 */
public final class RefreshIndicator {

    public static final String ACTION_REFRESH_STATE = "de.mirezo.deliveries.REFRESH_STATE";

    private static volatile boolean refreshing;

    public static boolean isRefreshing() {
        return refreshing;
    }

    public static void setRefreshing(final Context context, final boolean refreshing) {
        RefreshIndicator.refreshing = refreshing;
        // setPackage limits delivery to this app. The intent carries no state, so receivers read
        // isRefreshing.
        context.sendBroadcast(new Intent(ACTION_REFRESH_STATE).setPackage(context.getPackageName()));
    }
}
