/*
 * Reads ShipZip tracking pages, whose URLs carry the tracking ID after "TakipSonuc_". onResponse
 * walks the status rows, and onUrlDetected reads the ID back out of a visited URL.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class ShipZip extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.ShipZip;
	}

	@Override
	public int getAltId() {
		return R.string.ShortShipZip;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerShipZipBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("http://www.shipzip.com/TakipSonuc_"));
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> progressHandler) {
		final HtmlScanner s = new HtmlScanner(response);
		s.skipTo("statusTable");

		// "footerLinks" bounds each search, so no rows past the end of the status table are read.
		s.skipTo("<div class=\"statusRow\">", "footerLinks");
		while (s.hasMore) {
			final String date = TextUtils.clean(s.findBetween("<div class=\"statusColumn\">", "</div>", "footerLinks"));
			final String status = TextUtils.clean(s.findBetween("<div class=\"statusColumn long\">", "</div>", "footerLinks"));

			// The first column holds the date and the location, separated by slashes. The date is
			// the text before the first "/" and the location is the text after the last one; for
			// example, "X / Y / Z" gives "X" and "Z".
			final String dateString = StringUtils.substringBefore(date, "/").trim();
			final String location = StringUtils.substringAfterLast(date, "/").trim();

			addStatusParams(DateParser.parse("dd.MM.yyyy HH:mm:ss", dateString), status, location, delivery.getId(), position, false, true);
			s.skipTo("<div class=\"statusRow\">", "footerLinks");
		}
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if (url.contains("shipzip.com") && url.contains("TakipSonuc_")) {
			// The tracking ID is the text between "TakipSonuc_" and the next "/", as returned by
			// extractDecoded.
			final String trackingId = extractDecoded(url, "TakipSonuc_", "/", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}

}
