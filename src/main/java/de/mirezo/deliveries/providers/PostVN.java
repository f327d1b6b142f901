/*
 * Puts the tracking id into a path-style URL and reads it back from detected URLs; isSupported
 * returns false.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import builders.TrackingUrlBuilder;

public class PostVN extends Provider {
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public int getId() {
		return R.string.PostVN;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostVN;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerPostVnTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPostVnBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int index, final String language) {
		// The id sits between /n/ and /t/0/s/1/Default.aspx, e.g. …/n/ID/t/0/s/1/Default.aspx.
		return TrackingUrlBuilder.build(delivery, index, true, false, new StringBuilder("http://www.vnpost.vn/TrackandTrace/tabid/130/n/"), "/t/0/s/1/Default.aspx");
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if ((url.contains("vnpost.vn")) && (url.contains("/n/"))) {
			// The id is taken from after /n/ up to the next /, which in built URLs is the slash
			// before t/0.
			delivery.set(Delivery.TRACKING_ID, extractDecoded(url, "/n/", "/", true));
		}
	}
}
