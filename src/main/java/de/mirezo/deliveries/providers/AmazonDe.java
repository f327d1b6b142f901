/*
 * Configures the Germany variant of the Amazon base class with a string id, locale and domain
 * suffix, and maps a tracking number or link to one of several follow-on providers by its text.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

import org.apache.commons.lang3.StringUtils;

public class AmazonDe extends Amazon {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.AmazonDe;
    }

    @NonNull
    @Override
    public String getLocale() {
        return "de_DE";
    }

    @NonNull
    @Override
    public String getDomainSuffix() {
        return "de";
    }

    @Override
    public Provider getProviderForHost(final String trackingNumberOrLink) {
        // "DHL_CONNECT" must be checked before "DHL". Every "DHL_CONNECT..." value also starts
        // with "DHL", so without this order it would map to R.string.DHL instead of
        // R.string.DHLParcelNl.
        if (StringUtils.startsWith(trackingNumberOrLink, "DHL_CONNECT")) {
            return Provider.forId(R.string.DHLParcelNl);
        } else if (StringUtils.startsWith(trackingNumberOrLink, "DHL")) {
            return Provider.forId(R.string.DHL);
        } else if (StringUtils.startsWith(trackingNumberOrLink, "DPD")) {
            return Provider.forId(R.string.DPD);
        } else if (StringUtils.startsWith(trackingNumberOrLink, "GLS")) {
            return Provider.forId(R.string.GLS);
        } else if (StringUtils.containsAny(trackingNumberOrLink, "Hermes", "MyHermes", "DE_Hermes")) {
            return Provider.forId(R.string.Hermes);
        } else {
            return null;
        }
    }
}
