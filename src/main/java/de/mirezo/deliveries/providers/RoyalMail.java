/*
 * Describes the Royal Mail provider: its name, short name, note text, colours and a tracking page
 * URL built from the delivery. isSupported returns false. onUrlDetected picks the tracking ID out
 * of the URL of a Royal Mail page that was visited.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import helpers.ResourceText;

import builders.TrackingUrlBuilder;

public class RoyalMail extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.RoyalMail;
	}

	@Override
	public String getDescription() {
		return ResourceText.getString(R.string.ProviderNoteRoyalMail);
	}

	@Override
	public int getAltId() {
		return R.string.ShortRoyalMail;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerRoyalMailTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerRoyalMailBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("https://www.royalmail.com/track-your-item?trackNumber="));
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// Only URLs that contain both "royalmail." and "trackNumber=" are used. The value of the
		// trackNumber parameter then replaces the delivery's tracking ID.
		if (url.contains("royalmail.") && url.contains("trackNumber=")) {
			final String trackingId = extractUrlParam(url, "trackNumber", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}

}
