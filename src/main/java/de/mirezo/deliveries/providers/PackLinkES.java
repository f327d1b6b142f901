/*
 * Spanish variant: the code es selects the packlink.es domain and Spanish month names for date
 * parsing, and all fetching and parsing is inherited.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

public class PackLinkES extends PackLink {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId() {
		return R.string.DisplayPackLinkES;
	}

	@Override
	public int getId() {
		return R.string.PackLinkES;
	}

	@Override
	public String getCountryCode() {
		return "es";
	}
}
