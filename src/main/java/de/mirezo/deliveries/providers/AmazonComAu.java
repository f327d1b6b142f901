/*
 * Configures the Australia variant of the Amazon base class with a string id, locale and domain
 * suffix, and maps one tracking prefix to a follow-on provider.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

import org.apache.commons.lang3.StringUtils;

public class AmazonComAu extends Amazon {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.AmazonComAu;
    }

    @NonNull
    @Override
    public String getLocale() {
        return "en_AU";
    }

    @NonNull
    @Override
    public String getDomainSuffix() {
        return "com.au";
    }

    @Override
    public Provider getProviderForHost(final String trackingNumberOrLink) {
        // Only a case-sensitive "Fastway" prefix maps to R.string.FastwayComAu. Null or any other
        // input, such as "fastway...", yields null.
        if (StringUtils.startsWith(trackingNumberOrLink, "Fastway")) {
            return Provider.forId(R.string.FastwayComAu);
        } else {
            return null;
        }
    }
}
