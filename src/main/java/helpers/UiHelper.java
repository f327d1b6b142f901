/*
 * Keeps one static progress dialog, which showProgress replaces and hideProgress dismisses. It
 * also has thin wrappers that build notifications and post them through the NotificationManager of
 * the application context.
 */
package helpers;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.core.app.NotificationCompat;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;

/**
 * The progress dialog shown while a form is submitted, and the app's notifications.
 */
public final class UiHelper {

    /**
     * At most one dialog; while it is set, it keeps a reference to its activity until hideProgress
     * runs.
     */
    private static ProgressDialog progress;

    /**
     * A notification on the channel with the app icon and title that opens intent when tapped. The
     * flag is false at every call and its use is not shown.
     */
    public static NotificationCompat.Builder createNotification(final Context context, final String channel, final String title, final boolean unused, final PendingIntent intent) {
        return new NotificationCompat.Builder(context, channel).setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentIntent(intent);
    }

    public static NotificationManager getNotificationManager() {
        return (NotificationManager) Deliveries.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void showNotification(final NotificationManager manager, final String tag, final int id, final android.app.Notification notification) {
        // Tag and id together identify the notification; posting again with the same pair replaces
        // it.
        manager.notify(tag, id, notification);
    }

    /**
     * Replaces the shown progress dialog; only an activity can show one.
     */
    public static void showProgress(final Context context, final int title, final int message, final boolean indeterminate, final DialogInterface.OnCancelListener cancelListener) {
        // The earlier dialog is closed first, so the single field never loses track of a dialog
        // that is still showing.
        hideProgress();
        if (context instanceof Activity) {
            // Cancelable only when a cancel listener is given, so without one Back does not close
            // the dialog.
            progress = ProgressDialog.show(context, context.getString(title), context.getString(message), indeterminate, cancelListener != null, cancelListener);
        }
    }

    public static void hideProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        // Cleared even when the dialog was already hidden, so the next showProgress starts clean.
        progress = null;
    }
}
