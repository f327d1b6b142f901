/*
 * Provider entry for a parcel service whose tracking is not queried: isSupported returns false.
 * The class supplies display resources, a tracking page address, and recognition of that address.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import storage.TrackingNumbers;

public class Iloxx extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.Iloxx;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerIloxxBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerIloxxTextColor;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, @Nullable final String details) {
        // The address is built with String.format instead of TrackingUrlBuilder, taking the
        // tracking number from TrackingNumbers with the same two flags the other providers pass.
        return String.format("http://www.iloxx.de/net/einzelversand/tracking.aspx?ix=%s",
                TrackingNumbers.getTrackingId(delivery, position, true, false));
    }

    @Override
    public void onUrlDetected(final Delivery delivery, @NonNull final String url) {
        // The host check uses the name followed by a dot, so any domain ending matches. Only an
        // address with an ix parameter changes the tracking id.
        if (url.contains("iloxx.") && url.contains("ix=")) {
            delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "ix", false));
        }
    }
}
