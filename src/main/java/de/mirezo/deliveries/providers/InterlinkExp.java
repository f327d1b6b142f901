/*
 * Reuses DPDCoUk's behaviour under other name resources and colours, and overrides getHost to
 * return a different host.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

public class InterlinkExp extends DPDCoUk {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.InterlinkExp;
    }

    @Override
    public int getAltId() {
        return R.string.ShortInterlinkExp;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerInterlinkExpBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public String getHost() {
        // Because this overrides getHost, any DPDCoUk code that calls getHost on this instance
        // receives this host instead of the parent's.
        return "interlinkexpress.com";
    }

}
