/*
 * Runnable that hides the progress indicator and then reports the result of a submitted sign-in
 * step in the callback's context.
 */
package tasks;

import android.widget.Toast;

import de.mirezo.deliveries.providers.Amazon;

import helpers.UiHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Ends a submitted sign-in step: without an error the step's success message is shown and its
 * listener runs, otherwise the error is shown.
 */
public final class ErrorTask implements Runnable {

    private final Amazon.Helper.LoginCallback callback;
    private final String error;

    public ErrorTask(final Amazon.Helper.LoginCallback callback, final String error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void run() {
        UiHelper.hideProgress();
        // Both null and "" count as success. The listener runs only on success, so a failed step
        // never carries the flow on.
        if (StringUtils.isEmpty(error)) {
            Toast.makeText(callback.context, callback.message, Toast.LENGTH_LONG).show();
            if (callback.listener != null) {
                callback.listener.run();
            }
        } else {
            // The error text is shown as it is; the callback's message is used only on success.
            Toast.makeText(callback.context, error, Toast.LENGTH_LONG).show();
        }
    }
}
