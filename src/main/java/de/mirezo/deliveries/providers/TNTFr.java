/*
 * A link-only carrier entry that uses the shared TNT colours. isSupported is false, and the web
 * address is the number for the given index appended to a fixed query prefix.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.TrackingUrlBuilder;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

public class TNTFr extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.TNTFr;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerTntBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public boolean isSupported() {
        // Not tracked in the app: the tracking page opens on the carrier's website.
        return false;
    }

    /**
     * The prefix differs from the one in TNT only in its path and wording, and the number is still
     * appended last.
     */
    @Override
    public String getUrl(final Delivery delivery, final int num, final String id) {
        // The carrier's public tracking page.
        return TrackingUrlBuilder.build(delivery, num, true, false, new StringBuilder("https://www.tnt.com/express/fr_fr/site/outils-expedition/suivi.html?searchType=con&cons="));
    }
}
