/*
 * Fetches a tracking page with the number in the trck query parameter, sends a form body that asks
 * for the complete history, and scrapes the event table into statuses. Each row yields a
 * description, a data-time attribute and a location cell whose title tooltip is combined with its
 * text. All rows are collected first and then added in one addStatuses call.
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

import okhttp3.RequestBody;

import parsing.HtmlScanner;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import de.mirezo.deliveries.network.HttpDefaults;

public class LandmarkGlobal extends Provider {

	@Override
	public int getId() {
		return R.string.LandmarkGlobal;
	}

	@Override
	public String getUrl(final Delivery delivery, final int offset, final String newId) {
		// The tracking number is appended directly after trck=.
		return TrackingUrlBuilder.build(delivery, offset, true, false, new StringBuilder("https://track.landmarkglobal.com/?Submit=Track&trck="));
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int offset, final ParseCallback<?, ?, ?> callback) {
		final HtmlScanner scanner = new HtmlScanner(response);
		final ArrayList<Status> statuses = new ArrayList<>();
		// Starts at the event table; each findBetween stops at "</table>", so content past the
		// table is not read.
		scanner.skipTo("event-table");
		while (scanner.hasMore) {
			final String description = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));
			final String timestamp = scanner.findBetween("data-time='", "'", "</table>");
			final String locationText = scanner.findBetween("text-right'>", "</td>", "</table>");
			final String tooltip = TextUtils.between(locationText, "title='", "'", true);
			// "HH" is the 24-hour field, matching the attribute's form.
			final Date date = DateParser.parse("yyyy-MM-dd HH:mm", timestamp);
			// The cleaned cell text and its title tooltip are passed together to formatCityCountry
			// to build the location shown with the status.
			final String info = formatCityCountry(TextUtils.clean(locationText), tooltip);
			statuses.add(StatusFactory.create(delivery.getId(), date, description, info, offset));
			scanner.skipTo("<tr", "</table>");
		}
		// The whole list is added at once after the loop, so a page with no rows adds an empty
		// list.
		addStatuses(statuses, true, false, true);
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int offset, final String newId) {
		// Form fields asking for the full history from cached data; the brackets in options[] are
		// percent-encoded, and both values are sent under one repeated key.
		return RequestBody.create("options%5B%5D=DISPLAY_FULL_HISTORY&options%5B%5D=USE_CACHED_DATA_ONLY&action=View+Complete+Tracking+History", HttpDefaults.FORM);
	}

	@Override
	public int getAltId() {
		return R.string.ShortLandmarkGlobal;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// Accepts only links on the carrier's domain that have a trck parameter.
		if (url.contains("landmarkglobal.com") && url.contains("trck=")) {
			delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "trck", false));
		}
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerLandmarkGlobalBackgroundColor;
	}

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

}
