/*
 * Reuses PostFR's tracking and parsing and replaces only the name, short name and colours, with
 * getId and getStringId returning the same string resource. Link detection is switched off, so a
 * pasted URL never sets a tracking id through this provider.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

public class Colissimo extends PostFR {
    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.Colissimo;
    }

    @Override
    public int getStringId() {
        return R.string.Colissimo;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerColissimoTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public int getAltId() {
        return R.string.ShortColissimo;
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // disables the URL detection inherited from PostFR
    }
}
