/*
 * Scrapes a carrier's tracking page. When the events table is found, onResponse reads each row
 * into a status, adds them all in one batch, and then rescans the page for a signatory name to
 * store as a detail. Without the table, it adds a single status taken from the page's info
 * paragraph and dated with the last stored date for this delivery and position. URL detection
 * takes the trackNumber parameter.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;

import storage.StatusFactory;

import helpers.TextUtils;

import builders.DateStringBuilder;
import builders.StatusAdder;

import org.apache.commons.lang3.StringUtils;

import parsing.HtmlScanner;

import tasks.ParseCallback;

import builders.TrackingUrlBuilder;

public class ParcelforceWorldwide extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.ParcelforceWorldwide;
	}

	@Override
	public int getAltId() {
		return R.string.ShortParcelforceWorldwide;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerParcelforceWorldwideBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String emailLanguage) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("https://www.parcelforce.com/track-trace?trackNumber="));
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position,
						   final ParseCallback<?, ?, ?> parseCallback) {
		// Replaces any whitespace before each "<t" with a single newline, so every such tag starts
		// on its own line.
		final HtmlScanner scanner = new HtmlScanner(response.replaceAll("[\\s]*<t", "\n<t"));
		scanner.skipTo("sticky-enabled");
		// The hasMore value after skipTo shows whether the table marker was found, and it selects
		// which branch runs.
		if (scanner.hasMore) {
			final ArrayList<Status> statuses = new ArrayList<>();
			while (scanner.hasMore) {
				final String date = scanner.findBetween("date\">", "</td>", "</table>");
				final String time = scanner.findBetween("time\">", "</td>", "</table>");
				final String location = TextUtils.stripHtml(scanner.findBetween("location\">", "</td>", "</table>"), true);
				String text = TextUtils.clean(scanner.findBetween("desc\">", "</td>", "</table>"));
				// A blank description becomes "-" only while the scanner still has input. A blank
				// description on the final read stays blank.
				if (StringUtils.isBlank(text) && scanner.hasMore) {
					text = "-";
				}
				// The date and time cells are joined with a space and parsed as dd/M/yyyy H:mm,
				// for example "05/3/2021 9:15".
				StatusAdder.add(delivery, DateStringBuilder.build(date, " ", time, "dd/M/yyyy H:mm"), text, location, position, statuses);
				scanner.skipTo("<tr", "</table>");
			}
			addStatuses(statuses, true, false, true);
			scanner.reset();
			// The search starts at "igned for by " so it matches both "Signed" and "signed". The
			// name runs up to the next "<".
			final String signedFor = scanner.findBetween("igned for by ", "<");
			if (StringUtils.isNotBlank(signedFor)) {
				// The signatory detail is stored only when a non-blank name was found.
				addDetail(R.string.Signatory, signedFor, delivery, position);
			}
		} else {
			scanner.reset();
			scanner.skipTo("\"track-info\"");
			final String status = TextUtils.clean(scanner.findBetween("<p>", "</p>", "</div>"));
			// The info paragraph becomes the only status and reuses the last stored date, so it
			// does not introduce a new timestamp.
			addStatusParams(StatusFactory.lastDate(delivery.getId(), position, false, false), status, null,
					delivery.getId(), position, false, false);
		}
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if (url.contains("parcelforce.com") && url.contains("trackNumber=")) {
			final String trackingId = extractUrlParam(url, "trackNumber", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}

}
