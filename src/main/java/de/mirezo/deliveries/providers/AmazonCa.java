package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

import strings.StringUtils;

/**
 * Canadian Amazon store using the "en_CA" locale and "ca" domain.
 */
public class AmazonCa extends Amazon {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getNameResource() {
        return R.string.AmazonCa;
    }

    @Override
    public String getLocale() {
        return "en_CA";
    }

    @Override
    public String getDomain() {
        return "ca";
    }

    @Override
    public Provider getPartnerProvider(final String partnerCarrier) {
        // Only Purolator is known as a partner here; any other carrier gives null.
        if (StringUtils.containsIgnoreCase(partnerCarrier, "Purolator")) {
            return Provider.forId(R.string.Purolator);
        }
        return null;
    }
}
