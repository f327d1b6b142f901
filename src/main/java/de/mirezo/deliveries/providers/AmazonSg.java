/*
 * Configures the Singapore variant of the Amazon base class with a string id, locale and domain
 * suffix. It maps tracking text that names one carrier to that provider. When a child delivery is
 * added under that same provider, it tags the child's attributes with a region before the caller
 * uses them.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.DeliveryChild;

import java.util.Map;

import tracking.QueryParams;

import org.apache.commons.lang3.StringUtils;

public class AmazonSg extends Amazon {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.AmazonSg;
    }

    @NonNull
    @Override
    public String getLocale() {
        return "en_SG";
    }

    @NonNull
    @Override
    public String getDomainSuffix() {
        return "sg";
    }

    @Override
    public Provider getProviderForHost(final String trackingNumberOrLink) {
        // The three spellings are matched anywhere in the input and case-sensitively. "Sent with
        // Ninja Van" maps to R.string.Ninjavan, but "ninjavan" or null yields null.
        if (StringUtils.containsAny(trackingNumberOrLink, "Ninjavan", "Ninja Van", "NINJA_VAN")) {
            return Provider.forId(R.string.Ninjavan);
        }
        return null;
    }

    @Override
    public boolean addChild(final DeliveryChild copyFrom, final Provider currentProvider,
                                  final String itemNumber) {
        // The child is rewritten, and true returned, only when the current provider's id equals
        // R.string.Ninjavan. For any other provider, copyFrom is left untouched and false is
        // returned.
        if (currentProvider.getId() == R.string.Ninjavan) {
            // Ninjavan children are tracked in the Singapore region
            final String attributes = copyFrom.getAttributes();
            // The attributes are treated as a query string. They are parsed to a map, "REGION" is
            // set to "sg" (replacing any earlier REGION value), and the map is rebuilt and written
            // back into copyFrom. The caller's object is therefore changed in place, for example
            // "a=1" gains REGION=sg.
            final Map<String, String> amazonAttributes = QueryParams.parse(attributes);
            amazonAttributes.put("REGION", "sg");
            final String newAttributes = QueryParams.build(amazonAttributes);
            copyFrom.set(DeliveryChild.ATTRIBUTES, newAttributes);
            return true;
        }
        return false;
    }
}
