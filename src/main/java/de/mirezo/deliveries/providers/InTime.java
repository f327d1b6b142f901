/*
 * Provider entry for a courier whose tracking is not queried, since isSupported returns false. It
 * supplies a display name, colours, a tracking page address and recognition of that address.
 * getStringId returns a separate display string resource alongside the id from getId.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import language.LanguageChecker;

import storage.TrackingNumbers;

public class InTime extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId() {
        return R.string.DisplayInTime;
    }

    @Override
    public int getId() {
        return R.string.InTime;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerInTimeBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerInTimeTextColor;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, @Nullable final String details) {
        // The page language follows the device: the Ukrainian page when LanguageChecker reports
        // "uk", and the Russian page for any other language.
        final String lang;
        if (LanguageChecker.isLanguage("uk")) {
            lang = "ukr";
        } else {
            lang = "rus";
        }
        return String.format("http://www.intime.ua/ttn/?ttn=%s&lang=%s",
                TrackingNumbers.getTrackingId(delivery, position, true, false), lang);
    }

    @Override
    public void onUrlDetected(final Delivery delivery, @NonNull final String url) {
        // Only an address on the courier's host that carries a ttn parameter sets the tracking id.
        if (url.contains("intime.ua") && url.contains("ttn=")) {
            delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "ttn", false));
        }
    }
}
