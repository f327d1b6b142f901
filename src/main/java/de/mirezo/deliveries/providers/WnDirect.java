package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;

import tracking.StatusFactory;

import parsing.DateParser;
import parsing.TextUtils;

import builders.TrackingUrlBuilder;

import callbacks.ParseCallback;

import html.HtmlScanner;

import text.StringUtils;

/**
 * Tracking provider for WnDirect: scrapes the history table from HTML, then hands off to a carrier
 * link if the page has one.
 */
public class WnDirect extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.WnDirect;
	}

	@Override
	public int getShortNameId() {
		return R.string.ShortWnDirect;
	}

	@Override
	public int getColorId() {
		return R.color.providerWnDirectBackgroundColor;
	}

	@Override
	public int getDescriptionId() {
		return android.R.color.white;
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		// Uses the non-short-circuit &, so both contains checks always run; the result is the same
		// as with &&.
		if (pUrl.contains("wndirect.com") & pUrl.contains("ref=")) {
			final String trackingNumber = buildParamString(pUrl, "ref", false);
			pDelivery.set(Delivery.TRACKING_ID, trackingNumber);
		}
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pDeliveryIndex, final String pStartText) {
		return TrackingUrlBuilder.build(pDelivery, pDeliveryIndex, true, false,
				android.support.v4.media.a_2.a("http://wndirect.com/tracking.php?ref="));
	}

	@Override
	public void onResponse(final String pHtml, final Delivery pDelivery, final int pDeliveryIndex,
			final ParseCallback<?, ?, ?> pCallback) {
		final HtmlScanner scanner = new HtmlScanner(pHtml);
		final ArrayList<Status> result = new ArrayList<>();

		scanner.skipTo("\"history");
		// Skips the header row so that the loop starts at the first data row.
		scanner.skipTo("</tr>");

		while (scanner.hasMore) {
			// The first "history-data" cell of each row is read and discarded; the second is the
			// status and the third is the date.
			scanner.nextText("\"history-data\">", "</span>", "</table>");
			final String status = TextUtils.cleanText(scanner.nextText("\"history-data\">", "</span>", "</table>"));
			// Expects a date like "14:30 Mon 05 Mar 2018".
			final Date date = DateParser.parse("HH:mm EEE dd MMM yyyy", TextUtils.cleanText(scanner.nextText("\"history-data\">", "</span>", "</table>")));
			result.add(StatusFactory.create(pDelivery.getLastUpdated(), date, status, null, pDeliveryIndex));
			scanner.skipTo("<tr", "</table>");
		}

		addStatuses(result, true, false, true);
		// findText is still called after close, so the carrier link is looked up once the scanner
		// is closed.
		scanner.close();

		// Handle further tracking info, if present
		final String carrierTrackingUrl = StringUtils.substringBetween(scanner.findText("class=\"carrier-link\"", "</"), "href=\"", "\"");
		// Only a value that passes isUrl triggers further tracking; no link or an empty link is
		// ignored.
		if (StringUtils.isUrl(carrierTrackingUrl)) {
			handleFurtherTracking(carrierTrackingUrl, null, pDelivery, pDeliveryIndex, getName());
		}
	}
}
