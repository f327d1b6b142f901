package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;

/**
 * Runs the same Pos Malaysia tracking as PostMY, with all of its request and parsing code, but
 * under its own id and display name resources.
 */
public class PostMY2 extends PostMY {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostMY2;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostMY2;
	}

}
