/*
 * Scrapes a carrier's tracking page. onResponse normalizes the table cells, reads the delivery
 * history table row by row into statuses, reverses the list and adds each status individually.
 * onUrlDetected accepts either a cd query parameter or a tracking/ path segment as the tracking
 * number.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Collections;

import storage.StatusFactory;

import helpers.DateParser;
import helpers.TextUtils;

import org.apache.commons.lang3.StringUtils;

import parsing.HtmlScanner;

import tasks.ParseCallback;

import builders.TrackingUrlBuilder;

public class Parcel2Go extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.Parcel2Go;
	}

	@Override
	public int getAltId() {
		return R.string.ShortParcel2Go;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerParcel2GoTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerParcel2GoBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String emailLanguage) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("http://www.parcel2go.com/tracking/"));
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position,
						   final ParseCallback<?, ?, ?> parseCallback) {
		final ArrayList<Status> statuses = new ArrayList<Status>();
		// Removes attributes from td tags so every cell can be found with the plain "<td>" marker.
		// For example, <td class="x"> becomes <td>.
		final HtmlScanner scanner = new HtmlScanner(response.replaceAll("<td[a-zA-Z0-9\"= -]+>", "<td>"));
		scanner.skipTo("Delivery History");
		while (scanner.hasMore) {
			// Each row is read as three cells in fixed order (date, action, location), and each
			// search stops at the end of the table.
			final String date = scanner.findBetween("<td>", "</td>", "</table>");
			final String action = scanner.findBetween("<td>", "</td>", "</table>");
			final String location = scanner.findBetween("<td>", "</td>", "</table>");
			// The status text reads "location (action)" via joinWrapped. Dates are expected in a
			// form such as "05/03/2021 - 14:30".
			statuses.add(StatusFactory.create(delivery.getId(), DateParser.parse("dd/MM/yyyy - HH:mm", date), TextUtils.joinWrapped(location, action, " (", ")"), null, position));
			scanner.skipTo("<tr", "</table>");
		}
		// Statuses are added in the opposite order to the rows on the page.
		Collections.reverse(statuses);
		for (final Status status : statuses) {
			// The last flag is false only for statuses whose text contains "Parcel due for
			// collection".
			addStatus(status, false, !StringUtils.contains(status.getText(), "Parcel due for collection"));
		}
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if (url.contains("parcel2go.com")) {
			if (url.contains("cd=")) {
				final String trackingId = extractUrlParam(url, "cd", false);
				delivery.set(Delivery.TRACKING_ID, trackingId);
			} else if (url.contains("tracking/")) {
				// The path form takes the text between "tracking/" and the next "/".
				final String trackingId = extractDecoded(url, "tracking/", "/", false);
				delivery.set(Delivery.TRACKING_ID, trackingId);
			}
		}
	}

}
