/*
 * French variant: the code fr selects the packlink.fr domain and French month names for date
 * parsing, and all fetching and parsing is inherited.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

public class PackLinkFR extends PackLink {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId() {
		return R.string.PackLinkFR;
	}

	@Override
	public int getId() {
		return R.string.PackLinkFR;
	}

	@Override
	public String getCountryCode() {
		return "fr";
	}
}
