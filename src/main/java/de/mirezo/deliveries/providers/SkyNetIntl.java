/*
 * SkyNet variant that only swaps in its own display and id strings and inherits all fetching and
 * parsing from SkyNet.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

public class SkyNetIntl extends SkyNet {
	
	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();
	
	@Override
	public int getStringId() {
		return R.string.DisplaySkyNetIntl;
	}
	
	@Override
	public int getId() {
		return R.string.SkyNetIntl;
	}
}
