/*
 * Scrapes a carrier's HTML tracking page, reached with the tracking number in the "ref" query
 * parameter. onResponse steps through the history table with HtmlScanner, reading three
 * "history-data" cells per row: the first is discarded, the second is the status and the third the
 * date. After adding the collected statuses, it looks for a carrier link after the table and
 * passes a non-empty href to handleFurtherTracking.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;

import storage.StatusFactory;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

import org.apache.commons.lang3.StringUtils;

public class WnDirect extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.WnDirect;
	}

	@Override
	public int getAltId() {
		return R.string.ShortWnDirect;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerWnDirectBackgroundColor;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		// Both the domain and a "ref=" parameter are required; the non-short-circuit & still gives
		// the same result as &&.
		if (pUrl.contains("wndirect.com") & pUrl.contains("ref=")) {
			final String trackingNumber = extractUrlParam(pUrl, "ref", false);
			pDelivery.set(Delivery.TRACKING_ID, trackingNumber);
		}
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pDeliveryIndex, final String pStartText) {
		return TrackingUrlBuilder.build(pDelivery, pDeliveryIndex, true, false,
				new StringBuilder("http://wndirect.com/tracking.php?ref="));
	}

	@Override
	public void onResponse(final String pHtml, final Delivery pDelivery, final int pDeliveryIndex,
			final ParseCallback<?, ?, ?> pCallback) {
		final HtmlScanner scanner = new HtmlScanner(pHtml);
		final ArrayList<Status> result = new ArrayList<>();

		// Moves past the history marker and the end of its first row, so the loop starts at the
		// next row.
		scanner.skipTo("\"history");
		scanner.skipTo("</tr>");

		// Each pass ends with skipTo("<tr", "</table>"), which advances to the next row and is
		// bounded by the table end.
		while (scanner.hasMore) {
			// The first cell is read only to move the scanner past it.
			scanner.findBetween("\"history-data\">", "</span>", "</table>");
			final String status = TextUtils.clean(scanner.findBetween("\"history-data\">", "</span>", "</table>"));
			// The pattern expects hour:minute, weekday, day, abbreviated month and four-digit
			// year, in that order, after cleaning.
			final Date date = DateParser.parse("HH:mm EEE dd MMM yyyy", TextUtils.clean(scanner.findBetween("\"history-data\">", "</span>", "</table>")));
			// The page gives no location per row, so null is stored.
			result.add(StatusFactory.create(pDelivery.getId(), date, status, null, pDeliveryIndex));
			scanner.skipTo("<tr", "</table>");
		}

		// Statuses are added before the link lookup, and that lookup continues from the scanner's
		// position after the history rows.
		addStatuses(result, true, false, true);
		// Handle further tracking info, if present
		final String carrierTrackingUrl = StringUtils.substringBetween(scanner.findBetween("class=\"carrier-link\"", "</"), "href=\"", "\"");
		// Only a non-empty value triggers further tracking; no link or an empty link is
		// ignored.
		if (StringUtils.isNotEmpty(carrierTrackingUrl)) {
			handleFurtherTracking(carrierTrackingUrl, null, pDelivery, pDeliveryIndex, getName());
		}
	}
}
