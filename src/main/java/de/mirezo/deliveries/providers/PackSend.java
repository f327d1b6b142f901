/*
 * Describes a parcel carrier that is marked unsupported. It supplies its display strings and
 * colors, builds a tracking page link from a fixed query URL, the delivery and the position, and
 * reads the tracking number back out of a matching URL when one is detected.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import builders.TrackingUrlBuilder;

public class PackSend extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public int getId() {
		return R.string.PackSend;
	}

	@Override
	public int getAltId() {
		return R.string.ShortPackSend;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerPackSendTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPackSendBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String emailLanguage) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("https://online.packsend.com.au/TrackTrace?TrackingNumber="));
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// Both the host and the parameter name must appear. When they do, the parameter's value
		// replaces the delivery's stored tracking ID.
		if (url.contains("packsend.com.au") && url.contains("TrackingNumber=")) {
			final String trackingId = extractUrlParam(url, "TrackingNumber", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}

}
