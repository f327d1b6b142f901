/*
 * Reuses all request and parsing behaviour of PostFI and changes only names, colours and link
 * recognition. The same string resource serves as id, short id and display id.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

public class Itella extends PostFI
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.Itella;
	}

	@Override
	public int getAltId()
	{
		return R.string.Itella;
	}

	@Override
	public int getStringId()
	{
		return R.string.Itella;
	}

	@Override
	public int getBackgroundColorId()
	{
		return android.R.color.white;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerItellaTextColor;
	}

	@Override
	public void onUrlDetected(final Delivery aDelivery, final String aUrl)
	{
		// Only links to this domain that carry ShipmentId set the tracking id; other links leave
		// the delivery unchanged.
		if(aUrl.contains("itella.fi") && aUrl.contains("ShipmentId="))
		{
			final String trackingNumber = extractUrlParam(aUrl, "ShipmentId", false);
			aDelivery.set(Delivery.TRACKING_ID, trackingNumber);
		}
	}
}
