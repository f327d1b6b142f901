/*
 * AsyncTask that refreshes one index of a delivery in the background. The delivery's provider
 * fetches it, the delivery is then stamped as refreshed and saved, and finally a broadcast tells
 * the app the captcha refresh has completed.
 */
package tasks;

import android.app.Activity;
import android.content.Context;

import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import storage.TrackingNumbers;

import util.Broadcasts;

/**
 * Refreshes one index of a delivery, e.g. with the captcha text the user typed as extra, and
 * tells the app the captcha refresh has completed.
 */
public class UpdateTask extends ParseCallback<Delivery, Object, Object> {

    private final int index;
    private final String extra;

    public UpdateTask(final Context context, final Activity activity, final int index, final String extra) {
        // Without an activity given, a context that is one shows the dialogs, as in RefreshTask.
        super(context, activity != null ? activity : context instanceof Activity ? (Activity) context : null);
        this.index = index;
        this.extra = extra;
    }

    @Override
    protected Object doInBackground(final Delivery... deliveries) {
        // Only the first delivery is used; calling execute with no delivery throws
        // ArrayIndexOutOfBoundsException.
        final Delivery delivery = deliveries[0];
        final Provider provider = delivery.getProvider();
        provider.fetchTracking(delivery, index, extra, false, this);
        // The stamp and the broadcast follow only a fetch that returned normally; an exception
        // from fetchTracking skips both.
        TrackingNumbers.refresh(delivery);
        Broadcasts.send(Broadcasts.CAPTCHA_REFRESH_COMPLETED);
        return null;
    }
}
