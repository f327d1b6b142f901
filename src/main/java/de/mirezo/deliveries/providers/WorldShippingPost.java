/*
 * Scrapes a carrier's HTML tracking page whose history is a definition list. Each "<dd>" holds a
 * "<span>" whose text is "date,status". The part before the first comma is parsed as yyyy-MM-dd
 * and the rest becomes the status. Statuses are added one at a time with no location.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import helpers.DateParser;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

import org.apache.commons.lang3.StringUtils;

public class WorldShippingPost extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.WorldShippingPost;
	}

	@Override
	public int getAltId() {
		return R.string.ShortWorldShippingPost;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerWorldShippingPostBackgroundColor;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayWorldShippingPost;
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		// Both the domain and a "no=" parameter must be present before the value is taken.
		if (pUrl.contains("ws-shipping.com") & pUrl.contains("no=")) {
			final String trackingNumber = extractUrlParam(pUrl, "no", false);
			pDelivery.set(Delivery.TRACKING_ID, trackingNumber);
		}
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pDeliveryIndex, final String pStartText) {
		return TrackingUrlBuilder.build(pDelivery, pDeliveryIndex, true, false,
				new StringBuilder("http://ws-shipping.com/chain/search_shippinginfo.shtml?no="));
	}

	@Override
	public void onResponse(final String pHtml, final Delivery pDelivery, final int pDeliveryIndex,
			final ParseCallback<?, ?, ?> pCallback) {
		final HtmlScanner scanner = new HtmlScanner(pHtml);

		// Positions the scanner at the first list entry, so the loop starts on real data.
		scanner.skipToAll(new String[]{"<dl>", "<dd>"});

		while (scanner.hasMore) {
			final String content = scanner.findBetween("<span>", "</span>", "</dl>");
			// The split is at the first comma: "d,Arrived, sorted" gives date "d" and status
			// "Arrived, sorted". Text without a comma gives the whole text as the date and an
			// empty status.
			final String date = StringUtils.substringBefore(content, ",");
			final String status = StringUtils.substringAfter(content, ",");
			addStatusParams(DateParser.parse("yyyy-MM-dd", date), status, null, pDelivery.getId(), pDeliveryIndex, false, true);
			// Advances to the next entry, bounded by the end of the list.
			scanner.skipTo("<dd>", "</dl>");
		}
	}
}
