/*
 * Configures the Amazon base class for the Canadian site through its locale and domain suffix. A
 * partner carrier whose name contains the checked string, in any letter case, maps to the provider
 * with that id; any other partner gives null.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

import org.apache.commons.lang3.StringUtils;

public class AmazonCa extends Amazon {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.AmazonCa;
    }

    @Override
    public String getLocale() {
        return "en_CA";
    }

    @Override
    public String getDomainSuffix() {
        return "ca";
    }

    @Override
    public Provider getProviderForHost(final String partnerCarrier) {
        if (StringUtils.containsIgnoreCase(partnerCarrier, "Purolator")) {
            return Provider.forId(R.string.Purolator);
        }
        return null;
    }
}
