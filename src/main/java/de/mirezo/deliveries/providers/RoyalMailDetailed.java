/*
 * Subclass of its parent provider that returns different resources from getId and getStringId and
 * takes every other behavior from the parent; CREATOR rebuilds it from a parcel.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

public class RoyalMailDetailed extends RoyalMail {

    @Override
    public final int getId() {
        return R.string.RoyalMailDetailed;
    }

    @Override
    public final int getStringId() {
        return R.string.DisplayRoyalMailDetailed;
    }

    @SuppressWarnings("UnconstructableParcelable")
    public static final Parcelable.Creator CREATOR = new Provider.ProviderCreator();
}
