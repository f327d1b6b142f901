/*
 * Configures the FFDX-based tracker for this courier. It supplies the ids, colours and default web
 * page, and overrides the courier id, API version and service code values, while fetching and
 * parsing stay in FFDX.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.TrackingUrlBuilder;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

public class AirpakExp extends FFDX {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.AirpakExp;
    }

    @Override
    public int getAltId() {
        return R.string.ShortAirpakExp;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerAirpakExpTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int counter) {
        // The default page puts the tracking number after cn=, the same parameter that
        // onUrlDetected reads back.
        return TrackingUrlBuilder.build(delivery, counter, true, false, new StringBuilder("http://www.airpak-express.com/index.php/tracking/?cn="));
    }

    @Override
    public String getCourierId() {
        return "airpak";
    }

    @Override
    public String getApiVersion() {
        return "v4";
    }

    @Override
    public String getServiceCode() {
        return "dpex";
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // Only links on the courier's site with a cn parameter are used, and the cn value becomes
        // the tracking id.
        if (url.contains("airpak-express.com") && url.contains("cn=")) {
            final String trackingNumber = extractUrlParam(url, "cn", false);
            delivery.set(Delivery.TRACKING_ID, trackingNumber);
        }
    }

}
