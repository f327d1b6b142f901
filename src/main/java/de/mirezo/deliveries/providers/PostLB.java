/*
 * Builds Liban Post tracking links with the number in the "sn" query parameter and reads that
 * parameter back from detected links. The path uses the Arabic or English page depending on
 * LanguageChecker. isSupported returns false.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import language.LanguageChecker;

import builders.TrackingUrlBuilder;

public class PostLB extends Provider {
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostLB;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostLB;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPostLbBackgroundColor;
	}

	@Override
	public boolean isSupported() {
		// Returns false here, while URL building and link detection stay implemented.
		return false;
	}

	@Override
	public String getUrl(final Delivery delivery, final int flags, final String extraInfo) {
		return TrackingUrlBuilder.build(
				delivery, flags, true, false,
				new StringBuilder("https://www.libanpost.com/")
				.append(LanguageChecker.isLanguage("ar") ? "arabic/tools-support/track-and-trace" : "english/tools-support/track-and-trace")
				.append("?sn="));
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// Both the host and an "sn=" parameter must be present before the number is extracted.
		if (url.contains("libanpost.com") && url.contains("sn=")) {
			final String trackingNumber = extractUrlParam(url, "sn", false);
			delivery.set(Delivery.TRACKING_ID, trackingNumber);
		}
	}
}
