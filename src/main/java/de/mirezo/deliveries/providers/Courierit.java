/*
 * Fetches the Courierit waybill page by GET with the tracking id in the query string, then scrapes
 * the tracking-details grid row by row. The HTML is flattened first: every newline is removed and
 * a newline is inserted before each "<t", so each table tag starts its own line. Each row is
 * located by the grid's row-id prefix. Its cells are picked by their fixed column widths: date,
 * time, description and details. onUrlDetected reads the WaybillNumber parameter from a pasted
 * link.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import parsing.HtmlScanner;

import java.util.Date;

import tasks.ParseCallback;

import org.apache.commons.lang3.StringUtils;

import storage.TrackingNumbers;

import helpers.DateParser;

public class Courierit extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return String.format("http://www.courierit.co.za/Trackit/Trackit.aspx?WaybillNumber=%s&AccountNumber=TRACKIT", TrackingNumbers.getTrackingId(delivery, position, true, false));
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		final HtmlScanner scanner = new HtmlScanner(response.replace("\n", "").replace("<t", "\n<t"));
		// Positions the scanner at the first grid row; the loop below handles one row per pass.
		scanner.skipTo("GridViewTrackingDetails_ctl00__");

		while (scanner.hasMore) {
			final String dateString = scanner.findBetween("<td align=\"left\" style=\"width:115px;\">", "</td>", "</table>");
			final String timeString = scanner.findBetween("<td align=\"left\" style=\"width:38px;\">", "</td>", "</table>");
			// The date and time strings are concatenated with no separator, and the pattern is
			// concatenated the same way. A day, full month name and four-digit year are therefore
			// followed directly by a time such as "14:05".
			final Date date = DateParser.parse("dd MMMMM yyyy" + "HH:mm", dateString + timeString);

			final String description = scanner.findBetween("<td align=\"left\" style=\"width:154px;\">", "</td>", "</table>");
			final String details = scanner.findBetween("<td align=\"left\" style=\"width:353px;\">", "</td>", "</table>");
			// The ": " separator is added only when description and details are both non-empty. If
			// one is empty, the other is used alone; if both are empty, the status text is empty.
			addStatusParams(date, String.format("%s%s%s", description, StringUtils.isNoneEmpty(description, details) ? ": " : "", details), null, delivery.getId(), position, false, true);

			// The loop ends only through hasMore, so this jump to the next row id is what moves
			// the scan forward.
			scanner.skipTo("GridViewTrackingDetails_ctl00__");
		}
	}

	@Override
	public int getId() {
		return R.string.Courierit;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerCourieritBackgroundColor;
	}

	@Override
	public int getAltId() {
		return R.string.ShortCourierit;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.black;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if (url.contains("courierit.co.za") && url.contains("WaybillNumber=")) {
			final String trackingId = extractUrlParam(url, "WaybillNumber", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}

}
