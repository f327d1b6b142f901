/*
 * Sends app-wide broadcast actions, such as the one after a captcha refresh, using the application
 * context.
 */
package util;

import android.content.Context;
import android.content.Intent;

import de.mirezo.deliveries.Deliveries;

/**
 * Broadcasts inside the app.
 */
public final class Broadcasts {

    /**
     * Sent when a delivery was refreshed after a carrier captcha; the launcher reloads its list.
     */
    public static final String CAPTCHA_REFRESH_COMPLETED = "de.mirezo.deliveries.CAPTCHA_REFRESH_COMPLETED";

    /**
     * Sends the action to the receivers of this app only.
     */
    public static void send(final String action) {
        final Context context = Deliveries.getContext();
        // setPackage limits delivery to receivers in this app's own package.
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }
}
