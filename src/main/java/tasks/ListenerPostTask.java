/*
 * Runnable that hides the progress indicator and shows the fixed ErrorLoggingIn message in the
 * callback's context.
 */
package tasks;

import android.widget.Toast;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.providers.Amazon;

import helpers.UiHelper;

/**
 * Ends a sign-in step whose submit failed on the network.
 */
public final class ListenerPostTask implements Runnable {

    private final Amazon.Helper.LoginCallback callback;

    public ListenerPostTask(final Amazon.Helper.LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        UiHelper.hideProgress();
        // The callback's listener is never run here, so the sign-in flow stops, unlike the success
        // path of ErrorTask.
        Toast.makeText(callback.context, R.string.ErrorLoggingIn, Toast.LENGTH_LONG).show();
    }
}
