/*
 * Describes a provider whose tracking page takes the number in a trackingNumbers parameter.
 * isSupported returns false, while getUrl still builds that page link and onUrlDetected reads the
 * number back from such links.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

public class WanbExp extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId() {
        return R.string.DisplayWanbExp;
    }

    @Override
    public String getUrl(final Delivery delivery, final int action, final String extraInfo) {
        // Uses the same trackingNumbers parameter that onUrlDetected extracts from pasted links.
        return builders.TrackingUrlBuilder.build(delivery, action, true, false, new StringBuilder("https://tracking.wanbexpress.com/?trackingNumbers="));
    }

    @Override
    public int getId() {
        return R.string.WanbExp;
    }

    @Override
    public int getAltId() {
        return R.string.ShortWanbExp;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.black;
    }

    @Override
    public boolean isSupported() {
        // The URL and colours stay defined even though this returns false.
        return false;
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // Both the host and the trackingNumbers parameter must appear in the link; otherwise the
        // delivery is left unchanged.
        if (url.contains("tracking.wanbexpress.com") && url.contains("trackingNumbers=")) {
            final String number = extractUrlParam(url, "trackingNumbers", false);
            delivery.set(Delivery.TRACKING_ID, number);
        }
    }
}
