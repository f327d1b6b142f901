/*
 * Configures the Mexico variant of the Amazon base class with a string id, locale and domain
 * suffix, and maps one tracking prefix to a follow-on provider.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

import org.apache.commons.lang3.StringUtils;

public class AmazonComMx extends Amazon {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.AmazonComMx;
    }

    @NonNull
    @Override
    public String getLocale() {
        return "es_MX";
    }

    @NonNull
    @Override
    public String getDomainSuffix() {
        return "com.mx";
    }

    @Override
    public Provider getProviderForHost(final String trackingNumberOrLink) {
        // A case-sensitive "DHL" prefix maps to R.string.DHLExpIntl. Null or other input yields
        // null.
        if (StringUtils.startsWith(trackingNumberOrLink, "DHL")) {
            return Provider.forId(R.string.DHLExpIntl);
        } else {
            return null;
        }
    }
}
