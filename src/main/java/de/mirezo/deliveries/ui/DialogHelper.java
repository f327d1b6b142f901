/*
 * Keeps at most one alert per tag on screen. A static map from tag to a weak reference of the last
 * dialog built for that tag is checked before a new dialog is built and shown.
 */
package de.mirezo.deliveries.ui;

import android.app.Activity;
import android.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Alert dialogs of the app.
 */
public final class DialogHelper {

    /**
     * Weak values let a closed dialog be collected; its entry then yields null and counts as not
     * shown.
     */
    private static final Map<String, WeakReference<AlertDialog>> dialogsByTag = new HashMap<>();

    /**
     * Shows an alert whose positive button runs the listener; nothing happens while the activity
     * still shows the dialog with the same tag.
     */
    public static void showDialog(final Activity activity, final String tag, final int title, final int message, final int icon,
            final int positiveText, final DialogActionListener listener, final int negativeText) {
        final AlertDialog shown = dialogsByTag.containsKey(tag) ? dialogsByTag.get(tag).get() : null;
        // A dialog with the same tag that belongs to another activity, or is no longer showing,
        // does not block a new one.
        if (shown != null && shown.getOwnerActivity() == activity && shown.isShowing()) {
            return;
        }
        dialogsByTag.put(tag, new WeakReference<>(new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setIcon(icon)
                .setPositiveButton(positiveText, listener).setNegativeButton(negativeText, null).show()));
    }
}
