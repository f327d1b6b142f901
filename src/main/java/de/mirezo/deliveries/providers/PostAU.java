/*
 * Describes the Australia Post provider, which reports itself as unsupported. It supplies a
 * tracking page URL built from the delivery, display resources, and recognition of tracking
 * numbers in auspost links.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import builders.TrackingUrlBuilder;

public class PostAU extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId() {
        return R.string.DisplayPostAU;
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String language) {
        // The tracking number is appended after the details path of the tracking page.
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("https://auspost.com.au/mypost/track/#/details/"));
    }

    @Override
    public int getId() {
        return R.string.PostAU;
    }

    @Override
    public boolean isSupported() {
        // This class overrides no onResponse method and reports the provider as unsupported.
        return false;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostAU;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // An id= query parameter is preferred. Otherwise the path segment after details/, up to
        // the next slash, is decoded and used.
        if (url.contains("auspost.")) {
            if (url.contains("id=")) {
                final String tn = extractUrlParam(url, "id", false);
                delivery.set(Delivery.TRACKING_ID, tn);
            } else if (url.contains("details/")) {
                final String tn = extractDecoded(url, "details/", "/", false);
                delivery.set(Delivery.TRACKING_ID, tn);
            }
        }
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostAuBackgroundColor;
    }

}
