/*
 * Describes Norco as a provider marked unsupported, so only its tracking page link and address
 * detection are defined: getUrl builds the page address with an OrderNumber parameter, and
 * onUrlDetected reads that parameter back into the tracking id.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import builders.TrackingUrlBuilder;

public class Norco extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.Norco;
    }

    @Override
    public int getAltId() {
        return R.string.ShortNorco;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerNorcoTextColor;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String concatTrackingNumber) {
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("http://www.norcodelivery.com/customer-support/trackshipment.aspx?")
                        .append("OrderNumber="));
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // Both the host and the OrderNumber= key must appear before extraction, so other addresses
        // on that host are ignored.
        if (url.contains("norcodelivery.com") && url.contains("OrderNumber=")) {
            final String trackingId = extractUrlParam(url, "OrderNumber", false);
            delivery.set(Delivery.TRACKING_ID, trackingId);
        }
    }
}
