/*
 * Reuses the parent provider's lookup and parsing, changing only the identity strings, the colors
 * and the link shown to the user.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import builders.TrackingUrlBuilder;

public class Newgistics extends PitneyBowes {
	
	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();
	
	@Override
	public int getId() {
		return R.string.Newgistics;
	}
	
	@Override
	public int getAltId() {
		return R.string.ShortNewgistics;
	}
	
	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}
	
	@Override
	public int getBackgroundColorId() {
		return R.color.providerNewgisticsBackgroundColor;
	}
	
	@Override
	public String getUrlDefault(final Delivery delivery, final int position) {
		// The display link is the tracking number appended to a fixed track path.
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("https://pitneybowes.shipment.co/track/"));
	}
	
}
