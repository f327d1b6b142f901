/*
 * Reuses the inherited provider logic under its own display name, short name and colors, and
 * switches URL detection off.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

public class PostSE extends PostNord
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId()
	{
		return R.string.DisplayPostSE;
	}

	@Override
	public int getId()
	{
		return R.string.PostSE;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortPostSE;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerPostSeTextColor;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerPostSeBackgroundColor;
	}

	/**
	 * The body is empty, so a detected URL never changes this delivery's tracking ID, whatever the
	 * parent class does with it.
	 */
	@Override
	public void onUrlDetected(Delivery pDelivery, String pUrl)
	{

	}
}
