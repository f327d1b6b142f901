/*
 * Configures the Spain variant of the Amazon base class with a string id, locale and domain
 * suffix, and maps two tracking prefixes to follow-on providers.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

import org.apache.commons.lang3.StringUtils;

public class AmazonEs extends Amazon {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.AmazonEs;
    }

    @NonNull
    @Override
    public String getLocale() {
        return "es_ES";
    }

    @NonNull
    @Override
    public String getDomainSuffix() {
        return "es";
    }

    @Override
    public Provider getProviderForHost(final String trackingNumberOrLink) {
        // The case-sensitive prefixes are tried in order: "Correos..." gives R.string.Correos and
        // "DHL..." gives R.string.DHL. Null or anything else yields null.
        if (StringUtils.startsWith(trackingNumberOrLink, "Correos")) {
            return Provider.forId(R.string.Correos);
        } else if (StringUtils.startsWith(trackingNumberOrLink, "DHL")) {
            return Provider.forId(R.string.DHL);
        } else {
            return null;
        }
    }
}
