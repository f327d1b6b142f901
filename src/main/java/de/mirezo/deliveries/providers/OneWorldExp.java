/*
 * Reads the carrier's tracking history table row by row and adds one status per row. Each row
 * gives four cells: date, place, status and comment.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;


import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class OneWorldExp extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId() {
		return R.string.DisplayOneWorldExp;
	}

	@Override
	public String getUrl(final Delivery delivery, final int type, final String v) {
		return TrackingUrlBuilder.build(delivery, type, true, false, new StringBuilder("http://www.oneworldexpress.co.uk/remote/main/tracking.php?tracking_number="));
	}

	@Override
	public void onResponse(final String v, final Delivery delivery, final int type, final ParseCallback<?, ?, ?> callback) {
		// The four findBetween calls read successive cells, so their order fixes the column
		// mapping: date, place, status, comment.
		final HtmlScanner scanner = new HtmlScanner(v);
		String date;
		String place;
		String status;
		String statusComment;

		// The scanner is placed at the table body after the Date Time header, and hasMore then
		// drives the loop.
		scanner.skipTo("Date Time", "<tbody>");
		while (scanner.hasMore) {
			date = scanner.findBetween("<td>", "</td>", "</form>");
			place = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</form>"));
			status = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</form>"));
			statusComment = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</form>"));

			// Dates without a time get midnight
			if (date.length() < 12) {
				date = date + " 00:00";
			}

			// Status and comment go to joinWrapped with " (" and ")" as wrappers, and the place
			// becomes the location.
			addStatusParams(DateParser.parse("yyyy-MM-dd HH:mm", date), TextUtils.joinWrapped(status, statusComment, " (", ")"), place, delivery.getId(), type, false, true);

			// The scanner skips to the next <tr>, bounded by </form> just as the cell reads are.
			scanner.skipTo("<tr", "</form>");
		}
	}

	@Override
	public int getId() {
		return R.string.OneWorldExp;
	}

	@Override
	public int getAltId() {
		return R.string.ShortOneWorldExp;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerOneWorldExpTextColor;
	}

	@Override
	public void onUrlDetected(Delivery d, String u) {
		// The tracking ID is set only for oneworldexpress.co.uk links that carry a tracking_number
		// parameter.
		if (u.contains("oneworldexpress.co.uk") && u.contains("tracking_number=")) {
			d.set(Delivery.TRACKING_ID, extractUrlParam(u, "tracking_number", false));
		}
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerOneWorldExpBackgroundColor;
	}
}
