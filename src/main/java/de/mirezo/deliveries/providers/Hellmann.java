/*
 * Supplies the Hellmann provider's names and colours and a public road-tracking URL built from the
 * delivery at the given position; the provider marks itself unsupported.
 */
package de.mirezo.deliveries.providers;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import builders.TrackingUrlBuilder;

public class Hellmann extends Provider {

    @Override
    public int getId() {
        return R.string.Hellmann;
    }

    @Override
    public int getAltId() {
        return R.string.ShortHellmann;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerHellmannBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public String getUrl(Delivery delivery, int position, String language) {
        // The tracking URL is the road-tracking search page, with the delivery's tracking data
        // added by TrackingUrlBuilder using the same flags as the other providers here.
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("https://portal.emea.hellmann.net/tracking-public/search/#/road/"));
    }

    @Override
    public boolean isSupported() {
        return false;
    }

}
