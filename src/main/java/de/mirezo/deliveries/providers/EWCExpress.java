/*
 * Reuses the tracking logic inherited from ParcelPerfect for another carrier; this subclass only
 * overrides its display strings, colours and the fixed customer id returned by getCustomerId.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

public class EWCExpress extends ParcelPerfect
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.EWCExpress;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortEWCExpress;
	}

	@Override
	public int getTextColorId()
	{
		return android.R.color.black;
	}

	@Override
	public String getCustomerId()
	{
		return "2500.2401.3249";
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerEwcExpressBackgroundColor;
	}
}
