/*
 * Describes AxleHire for the provider list, with its name ids and colours, a tracking page on the
 * short-link domain and an API endpoint. isSupported returns false. onUrlDetected takes a tracking
 * id from either of two URL forms and stores it on the delivery.
 */
package de.mirezo.deliveries.providers;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import builders.TrackingUrlBuilder;

public class AxleHire extends Provider {

    @Override
    public int getId() {
        return R.string.AxleHire;
    }

    @Override
    public int getAltId() {
        return R.string.ShortAxleHire;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerAxleHireBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public boolean isSupported() {
        // Returns false unconditionally, even though URLs for this provider are still built below.
        return false;
    }

    @Override
    public String getUrlDefault(final Delivery pDelivery, final int pItemPosition) {
        return TrackingUrlBuilder.build(pDelivery, pItemPosition, true, false, new StringBuilder("https://axlehi.re/"));
    }

    @Override
    public String getUrl(final Delivery pDelivery, final int pDetail, final String pTrackingNumber) {
        return TrackingUrlBuilder.build(pDelivery, pDetail, true, false,
                                        new StringBuilder("https://api.axlehire.com/v3/tracking/"));
    }

    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
        if (pUrl.contains("axlehi.re/")) {
            // For a short link the id is the path segment between ".re/" and the next slash.
            final String id = extractDecoded(pUrl, ".re/", "/", false);
            pDelivery.set(Delivery.TRACKING_ID, id);
        } else if (pUrl.contains("tracking.axlehire.com/")) {
            // For a tracking.axlehire.com URL the id is the segment between ".com/" and the next
            // slash. A URL matching neither host leaves the delivery unchanged.
            final String id = extractDecoded(pUrl, ".com/", "/", false);
            pDelivery.set(Delivery.TRACKING_ID, id);
        }
    }
}
