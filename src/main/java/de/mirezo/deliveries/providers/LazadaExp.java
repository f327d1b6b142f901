/*
 * Scrapes an HTML tracker page whose events are grouped under date headers, then looks up an
 * estimated courier delivery date. Each outer pass resets the scanner and counts headers from the
 * start to reach the next group, then reads the time and event text of that group's items.
 * Statuses are collected and added together before the estimate is parsed. A date range is stored
 * by its first date and is also recorded as an extra status.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;

import org.apache.commons.lang3.StringUtils;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;

import storage.TrackingNumbers;
import storage.StatusFactory;

import helpers.DateParser;
import helpers.ResourceText;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;
import builders.StatusAdder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class LazadaExp extends Provider {

	/**
	 * Display name, separate from the identifier returned by getId.
	 */
	@Override
	public int getStringId() {
		return R.string.DisplayLazadaExp;
	}

	@Override
	public int getId() {
		return R.string.LazadaExp;
	}

	@Override
	public String getUrl(final Delivery delivery, final int offset, final String newId) {
		return TrackingUrlBuilder.build(delivery, offset, true, false, new StringBuilder("https://tracker.lel.asia/tracker?trackingNumber="), "&lang=en-US");
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int offset, final ParseCallback<?, ?, ?> callback) {
		final HtmlScanner scanner = new HtmlScanner(response);

		int index = 1;
		final ArrayList<Status> statuses = new ArrayList<>();
		while (scanner.hasMore) {
			scanner.skipTo("trace\"");

			String header = null;
			// Pass n calls findBetween n times to land on the n-th date header. Prepending "<\""
			// turns the leftover attribute tail before the text into a tag that stripHtml removes;
			// a result equal to "<\"" alone is treated as no header.
			for (int i = 0; i < index; i++) {
				header = scanner.findBetween("\"trace__date", "</div>");
				header = TextUtils.stripHtml("<\"" + header, true);
			}
			index++;

			if (scanner.hasMore && !StringUtils.isEmpty(header) && !header.equals("<\"")) {
				while (scanner.hasMore) {
					// The day header and the time are joined to fit "dd MMM HH:mm", and adjustYear
					// fills in the year.
					final String timestamp = TextUtils.stripHtml(scanner.findBetween("trace__time\">", "</span>", "</table>"), true);
					final String description = TextUtils.clean("<\"" + scanner.findBetween("trace__event-value", "</span>", "</table>"));
					final Date date = DateParser.adjustYear(DateParser.parse("dd MMM HH:mm", header +" "+ timestamp));
					// Event text that reduced to the "<\"" prefix alone is stored as null.
					StatusAdder.add(delivery, date, description.equals("<\"") ? null : description, null, offset, statuses);
					scanner.skipTo("trace__item", "</table>");
				}
				scanner.reset();
			}
		}
		addStatuses(statuses, true, false, true);
		// Rewinds after the event loop so the estimate is searched from the start of the page.
		scanner.reset();
		scanner.skipTo("Courier Delivery Estimated Time");
		final String estimatedDate = TextUtils.clean(scanner.findBetween("details__value\">", "</span>", "</div>"));
		// A dash marks a range of two dates; only the part before it is parsed, as "dd MMM yyyy".
		final boolean wasRange = StringUtils.contains(estimatedDate, "-");
		// for a date range only the first date is parsed
		final RelativeDate delivered = parseRelativeDateUs("dd MMM yyyy", wasRange ? StringUtils.trim(StringUtils.substringBefore(estimatedDate, "-")) : estimatedDate);
		if (delivered != null) {
			TrackingNumbers.setEstimatedDate(delivery, offset, delivered);
			if (wasRange) {
				// For a range, the full text is also added as a status dated with the latest
				// stored status date, so the whole range stays visible.
				addStatusParams(StatusFactory.lastDate(delivery.getId(), offset, false, true), ResourceText.getString(R.string.SettingsDesignShowEstimatedDateTitle) + ": " + estimatedDate, null, delivery.getId(), offset, false, false);
			}
		}
	}

	@Override
	public int getAltId() {
		return R.string.ShortLazadaExp;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// Accepts links on the tracker's domain that carry a trackingNumber parameter.
		if (url.contains("lel.asia") && url.contains("trackingNumber=")) {
			delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "trackingNumber", false));
		}
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerLazadaExpBackgroundColor;
	}

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

}
