/*
 * Holds an activity and an action code for a dialog button; a click with code 3 starts
 * AppRestartService, then closes every activity of the task.
 */
package de.mirezo.deliveries.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import de.mirezo.deliveries.service.AppRestartService;

/**
 * Runs the action a dialog button stands for: 3 restarts the app.
 */
public class DialogActionListener implements DialogInterface.OnClickListener {

    private final Activity activity;
    private final int action;

    public DialogActionListener(final Activity activity, final int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (action == 3) {
            activity.startService(new Intent(activity, AppRestartService.class));
            // Runs after startService, so the service has already been requested when the
            // activities of the task close.
            activity.finishAffinity();
        }
    }
}
