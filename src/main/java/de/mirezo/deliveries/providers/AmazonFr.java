/*
 * Configures the France variant of the Amazon base class with a string id, locale and domain
 * suffix, without mapping any tracking text to a follow-on provider.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

public class AmazonFr extends Amazon {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.AmazonFr;
    }

    @NonNull
    @Override
    public String getLocale() {
        return "fr_FR";
    }

    @NonNull
    @Override
    public String getDomainSuffix() {
        return "fr";
    }

    @Override
    public Provider getProviderForHost(final String trackingNumberOrLink) {
        // No follow-on provider is derived for this region, so every input, including null, yields
        // null.
        return null;
    }
}
