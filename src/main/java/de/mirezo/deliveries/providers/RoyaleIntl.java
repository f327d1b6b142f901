/*
 * Reuses ParcelPerfect for Royale International, overriding only the name resources, short name,
 * colours and the customer ID.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

public class RoyaleIntl extends ParcelPerfect {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.RoyaleIntl;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayRoyaleIntl;
	}

	/**
	 * getCustomerId returns a constant, so every delivery of this provider shares the same
	 * customer ID.
	 */
	@Override
	public String getCustomerId() {
		return "2500.2401.2704";
	}

	@Override
	public int getAltId() {
		return R.string.ShortRoyaleIntl;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerRoyaleIntlBackgroundColor;
	}

}
