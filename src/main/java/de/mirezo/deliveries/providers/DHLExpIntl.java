/*
 * Reuses DHLUnifiedAPI unchanged except for its own id resources and the service name it returns,
 * "express".
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

public class DHLExpIntl extends DHLUnifiedAPI {
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.DHLExpIntl;
    }

    @Override
    public int getAltId () {
        return R.string.ShortDHLExpIntl;
    }

    @Override
    public String getServiceName() {
        return "express";
    }
}
