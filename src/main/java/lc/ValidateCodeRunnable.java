/*
 * Carries what the captcha prompt needs from a background parse to the UI thread. run builds a
 * TrackingHelper for the callback's activity and shows it. It passes the provider's display name,
 * the delivery, its index, the image URL and the cookie session.
 */
package lc;

import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import okhttp3.CookieJar;

import tasks.ParseCallback;

import tracking.TrackingHelper;

/**
 * Shows the captcha dialog for the validation code image; runs on the UI thread of the task's
 * activity. The code typed in refreshes the delivery index with it.
 */
public class ValidateCodeRunnable implements Runnable {

    private final Provider provider;
    private final ParseCallback<?, ?, ?> callback;
    private final Delivery delivery;
    private final int index;
    private final String imageUrl;
    private final CookieJar session;

    public ValidateCodeRunnable(final Provider provider, final ParseCallback<?, ?, ?> callback, final Delivery delivery, final int index, final String imageUrl, final CookieJar session) {
        this.provider = provider;
        this.callback = callback;
        this.delivery = delivery;
        this.index = index;
        this.imageUrl = imageUrl;
        this.session = session;
    }

    @Override
    public void run() {
        // The remaining arguments are null, and a new Provider.DefaultTaskListener receives the
        // result.
        new TrackingHelper(callback.activity, provider.getDisplayName(), null, delivery, index, imageUrl, null, null, session, null, new Provider.DefaultTaskListener()).show();
    }
}
