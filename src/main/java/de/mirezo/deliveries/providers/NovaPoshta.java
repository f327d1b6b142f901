/*
 * Defines Nova Poshta as an unsupported provider with its own display string, a tracking page link
 * and detection of that link. The link carries the tracking number as cargo_number plus a page
 * language derived from the device language.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Locale;

import storage.TrackingNumbers;

public class NovaPoshta extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId() {
        return R.string.DisplayNovaPoshta;
    }

    @Override
    public int getId() {
        return R.string.NovaPoshta;
    }

    @Override
    public int getAltId() {
        return R.string.ShortNovaPoshta;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerNovaPoshtaBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String concatTrackingNumber) {
        String locale = Locale.getDefault().getLanguage();
        // Only Russian devices keep their language; every other code, English included, falls back
        // to uk, so a German device gets language=uk.
        if (!"ru".equals(locale)) {
            locale = "uk";
        }
        return String.format(
                "http://www.novaposhta.ua/tracking/?cargo_number=%s&language=%s",
                TrackingNumbers.getTrackingId(delivery, position, true, false), locale);
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // A pasted address needs both the host and cargo_number= before the number is copied into
        // the tracking id.
        if (url.contains("novaposhta.ua") && url.contains("cargo_number=")) {
            final String trackingId = extractUrlParam(url, "cargo_number", false);
            delivery.set(Delivery.TRACKING_ID, trackingId);
        }
    }
}
