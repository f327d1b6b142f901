/*
 * Configures the United Kingdom variant of the Amazon base class with a string id, locale and
 * domain suffix, and maps a tracking number or link to a follow-on provider by its leading text.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

import org.apache.commons.lang3.StringUtils;

public class AmazonCoUk extends Amazon {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.AmazonCoUk;
    }

    @NonNull
    @Override
    public String getLocale() {
        return "en_GB";
    }

    @NonNull
    @Override
    public String getDomainSuffix() {
        return "co.uk";
    }

    @Override
    public Provider getProviderForHost(final String trackingNumberOrLink) {
        // Prefixes are tried in order and the first match wins. For example, "DPD123" gives
        // R.string.DPDCoUk and "MyHermes..." gives R.string.HermesCoUk. The match is
        // case-sensitive, so "dhl..." or null yields null.
        if (StringUtils.startsWith(trackingNumberOrLink, "DHL")) {
            return Provider.forId(R.string.DHLExpIntl);
        } else if (StringUtils.startsWith(trackingNumberOrLink, "DPD")) {
            return Provider.forId(R.string.DPDCoUk);
        } else if (StringUtils.startsWith(trackingNumberOrLink, "MyHermes")) {
            return Provider.forId(R.string.HermesCoUk);
        } else {
            return null;
        }
    }
}
