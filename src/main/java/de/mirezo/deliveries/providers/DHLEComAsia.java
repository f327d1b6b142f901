/*
 * A variant of DHLECom that overrides only its display, id and short-name string resources and
 * ignores detected links.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

public class DHLEComAsia extends DHLECom {
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId() {
        return R.string.DHLEComAsia;
    }

    @Override
    public int getId() {
        return R.string.DHLEComAsia;
    }

    @Override
    public int getAltId () {
        return R.string.ShortDHLEComAsia;
    }

    /**
     * Left empty, so pasted links never set tracking fields for this variant, whatever the parent
     * class does with them.
     */
    @Override
    public void onUrlDetected (final Delivery delivery, final String url) {
    }
}
