/*
 * Scrapes an HTML tracking page. Each row of the table after the TrackingTable marker yields five
 * font-size:8pt cells, which become one status, and all rows are stored in one batch.
 * onUrlDetected extracts the id query value from matching URLs.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import helpers.TextUtils;

import builders.DateStringBuilder;
import builders.StatusAdder;
import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class PostZA extends Provider {
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostZA;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostZA;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerPostZaTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}

	@Override
	public boolean isAcs() {
		return true;
	}

	@Override
	public String getUrl(final Delivery delivery, final int index, final String language) {
		return TrackingUrlBuilder.build(delivery, index, true, false, new StringBuilder("https://tracking.postoffice.co.za/TrackNTrace/TrackNTrace.aspx?id="));
	}

	@Override
	public void onResponse(String response, final Delivery delivery, final int index, final ParseCallback<?, ?, ?> callback) {
		// Adjacent tags are split onto separate lines before scanning, e.g. <tr><td becomes
		// <tr>\n<td.
		final HtmlScanner s = new HtmlScanner(response.replace("><", ">\n<"));

		final List<Status> statuses = new ArrayList<>();

		// If "TrackingTable" is absent, hasMore is false and an empty list is added.
		s.skipTo("TrackingTable");
		while (s.hasMore) {
			// The five cells are read in the order status, date, time, location, description, and
			// each search is bounded by </table>.
			final String status = TextUtils.clean(s.findBetween("<td style=\"font-size:8pt;\">", "</td>", "</table>"));
			final String date = TextUtils.clean(s.findBetween("<td style=\"font-size:8pt;\">", "</td>", "</table>"));
			final String time = TextUtils.clean(s.findBetween("<td style=\"font-size:8pt;\">", "</td>", "</table>"));
			final String location = TextUtils.clean(s.findBetween("<td style=\"font-size:8pt;\">", "</td>", "</table>"));
			final String description = TextUtils.clean(s.findBetween("<td style=\"font-size:8pt;\">", "</td>", "</table>"));

			// Date and time are joined by a space and read as yyyy-MM-dd HH:mm, on a 24-hour
			// clock.
			final Date d = DateStringBuilder.build(date, " ", time, "yyyy-MM-dd HH:mm");

			// The description is placed after the status text, wrapped in " (" and ")".
			final String statusAction = TextUtils.joinWrapped(status, description, " (", ")");

			StatusAdder.add(delivery, d, statusAction, location, index, statuses);
			// Moves to the next row; the loop ends when no <tr comes before </table>.
			s.skipTo("<tr", "</table>");
		}

		addStatuses(statuses, true, false, true);
	}

	@Override
	public void onUrlDetected(final Delivery d, final String u) {
		// Both the host and an id= parameter must be present before the tracking id is replaced.
		if ((u.contains("postoffice.co.za")) && (u.contains("id="))) {
			d.set(Delivery.TRACKING_ID, extractUrlParam(u, "id", false));
		}
	}
}
