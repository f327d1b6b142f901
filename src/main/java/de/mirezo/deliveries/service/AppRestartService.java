/*
 * Restarts the app: a static helper shows a warning dialog with OK and cancel buttons, and the
 * intent service, when it handles an intent, pauses briefly and then starts the package's launch
 * activity in a new, cleared task.
 */
package de.mirezo.deliveries.service;

import android.app.Activity;
import android.content.Intent;

import de.mirezo.deliveries.R;

import de.mirezo.deliveries.ui.DialogActionListener;
import de.mirezo.deliveries.ui.DialogHelper;

public class AppRestartService extends BaseIntentService {

    public static final int NO_FLAGS;

    static {
        NO_FLAGS = 0;
    }

    public AppRestartService() {
        super("AppRestartService");
    }

    public static void showRestartDialog(Activity activity) {
        DialogHelper.showDialog(activity, "DIALOG_THEME_RESTART",
                R.string.RestartNow_, R.string.SettingsRestartNowSummary,
                R.drawable.ic_warning, android.R.string.ok, new DialogActionListener(activity, 3), android.R.string.cancel);
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        // Short pause before relaunching the app
        try {
            // An interruption ends the pause early, and the relaunch still runs.
            Thread.sleep(550L);
        } catch (final InterruptedException ignored) {
        }
        // NEW_TASK is required when starting an activity from outside an activity context;
        // CLEAR_TASK discards the existing task.
        startActivity(getPackageManager().getLaunchIntentForPackage(this.getPackageName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

}
