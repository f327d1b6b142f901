/*
 * Extends IPSWebTracking and supplies its own item-events URL, a 12-hour date pattern, and the
 * rule that pulls the item id back out of a detected URL.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import builders.TrackingUrlBuilder;

public class PostYE extends IPSWebTracking {
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostYE;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostYE;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerPostYeTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPostYeBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int index, final String language) {
		// The id is the itemid query value, followed by a fixed Submit=Submit parameter.
		return TrackingUrlBuilder.build(delivery, index, true, false, new StringBuilder("http://www.post.ye:8090/ips/IPSWeb_item_events.asp?itemid="), "&Submit=Submit");
	}

	@Override
	public String getDatePattern() {
		// In Java date patterns, h is the 1–12 hour and a is the AM/PM marker, so times need that
		// marker to be read correctly.
		return "M/d/yyyy h:mm:ss a";
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if ((url.contains("post.ye")) && (url.contains("itemid="))) {
			delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "itemid", false));
		}
	}
}
