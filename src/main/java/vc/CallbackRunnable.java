/*
 * Shows the captcha note as a toast on the task's activity; run it on the UI thread, because Toast
 * needs a looper.
 */
package vc;

import android.widget.Toast;

import de.mirezo.deliveries.R;

import tasks.ParseCallback;

/**
 * Tells the user of the task's activity that the carrier asks for a captcha, whose dialog is
 * shown; runs on the UI thread. code is the toast duration (0 = Toast.LENGTH_SHORT).
 */
public class CallbackRunnable implements Runnable {

    private final ParseCallback<?, ?, ?> callback;
    private final int code;

    public CallbackRunnable(final ParseCallback<?, ?, ?> callback, final int code) {
        this.callback = callback;
        this.code = code;
    }

    @Override
    public void run() {
        // code is passed straight through as the toast duration. callback.activity must be a
        // usable context at the time the toast runs.
        Toast.makeText(callback.activity, R.string.ProviderSpinnerCaptchaNote, code).show();
    }
}
