/*
 * Scrapes a carrier's HTML tracking page addressed by tracking number, plus a postcode path
 * segment when one is stored. onResponse first normalises whitespace so that every div starts on
 * its own line and tags sit directly against their text. It then walks "tracking-event row" blocks
 * up to the "<form" boundary, reading a date, time and description per event. Statuses are built
 * through StatusAdder into a list and added in one batch.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;

import storage.TrackingNumbers;

import builders.DateStringBuilder;
import builders.TrackingUrlBuilder;
import builders.StatusAdder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

import org.apache.commons.lang3.StringUtils;

public class Yodel extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.Yodel;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerYodelBackgroundColor;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerYodelTextColor;
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		// A matching URL yields the "parcel_id" parameter first, otherwise the path segment after
		// "tracking/" up to the next "/".
		if (StringUtils.containsAny(pUrl, "yodel.", "myyodel.")) {
			if (pUrl.contains("parcel_id=")) {
				final String trackingNumber = extractUrlParam(pUrl, "parcel_id", false);
				pDelivery.set(Delivery.TRACKING_ID, trackingNumber);
			} else if (pUrl.contains("tracking/")) {
				final String trackingNumber = extractDecoded(pUrl, "tracking/", "/", false);
				pDelivery.set(Delivery.TRACKING_ID, trackingNumber);
			}
		}
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pDeliveryIndex, final String pStartText) {
		// A postcode "P" adds the suffix "/P" after what the builder appends; an empty postcode
		// adds nothing.
		final String trackingNumber = TrackingNumbers.getPostCode(pDelivery, pDeliveryIndex, true, false);
		final String suffix = StringUtils.isEmpty(trackingNumber) ? "" :
				"/" + trackingNumber;
		return TrackingUrlBuilder.build(pDelivery, pDeliveryIndex, true, false,
				new StringBuilder("https://www.yodel.co.uk/tracking/"), suffix);
	}

	@Override
	public void onResponse(final String pHtml, final Delivery pDelivery, final int pDeliveryIndex, final ParseCallback<?, ?, ?> pCallback) {
		// The three rewrites drop whitespace before "</div>" and after "\">" and put each "<div"
		// on a new line, so findBetween returns values without surrounding whitespace.
		final HtmlScanner scanner = new HtmlScanner(
				pHtml.replaceAll("[\\s]+</div>", "</div>")
						.replaceAll("\">[\\s]+", "\">")
						.replaceAll("[\\s]*<div", "\n<div"));
		final ArrayList<Status> result = new ArrayList<>();

		scanner.skipTo("\"tracking-events-list");

		// Moves to the first event, bounded by the form that follows the list, so hasMore reflects
		// whether any event exists.
		scanner.skipTo("tracking-event row", "<form");

		while (scanner.hasMore) {
			final String date = scanner.findBetween("year\">", "</div>", "<form");
			String time = scanner.findBetween("time\">", "</div>", "<form");
			final String status = scanner.findBetween("description\">", "</div>", "<form");

			// Events without a time still parse, as midnight.
			if (StringUtils.isEmpty(time)) {
				time = "00:00";
			}

			// Date and time are joined with a space and read with "d/M/yy H:m", which allows
			// one-digit fields and a two-digit year.
			StatusAdder.add(pDelivery, DateStringBuilder.build(date, " ", time, "d/M/yy H:m"), status, null, pDeliveryIndex, result);

			// Advances to the next event; reaching "<form" ends the loop.
			scanner.skipTo("tracking-event row", "<form");
		}

		addStatuses(result, true, false, true);
	}

	@Override
	public boolean isCanpar() {
		return true;
	}
}
