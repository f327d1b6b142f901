/*
 * Configures the Japan-region variant of the Amazon base class with a string id, locale and domain
 * suffix, and maps a tracking number or link to a follow-on provider by its prefix.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

import org.apache.commons.lang3.StringUtils;

public class AmazonCoJp extends Amazon {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.AmazonCoJp;
    }

    @NonNull
    @Override
    public String getLocale() {
        return "ja_JP";
    }

    @NonNull
    @Override
    public String getDomainSuffix() {
        return "co.jp";
    }

    @Override
    public Provider getProviderForHost(final String trackingNumberOrLink) {
        // Only input that starts with this fixed Unicode-escaped prefix maps to R.string.PostJP.
        // Other input, including null (StringUtils.startsWith returns false for null), yields
        // null.
        if (StringUtils.startsWith(trackingNumberOrLink, "\u65e5\u672c\u90f5\u4fbf")) {
            return Provider.forId(R.string.PostJP);
        } else {
            return null;
        }
    }
}
