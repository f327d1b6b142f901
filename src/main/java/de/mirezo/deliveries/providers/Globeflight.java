/*
 * Inherits all fetching and parsing from ParcelPerfect and only supplies its own name ids, colours
 * and the customer id that getCustomerId returns to that shared code.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

public class Globeflight extends ParcelPerfect
{
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId()
    {
        return R.string.Globeflight;
    }

    @Override
    public int getAltId()
    {
        return R.string.ShortGlobeflight;
    }

    @Override
    public int getTextColorId()
    {
        return android.R.color.black;
    }

    @Override
    public String getCustomerId()
    {
        return "YOUR_PARCELPERFECT_CUSTOMER_ID";
    }

    @Override
    public int getBackgroundColorId()
    {
        return R.color.providerGlobeflightBackgroundColor;
    }
}
