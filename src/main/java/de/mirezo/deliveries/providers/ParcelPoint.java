/*
 * Tracks parcels by POSTing the tracking number to a search endpoint and scraping the returned
 * HTML table of tracking details. getUrlDefault gives the public tracking page, while getUrl gives
 * the search endpoint. getRequestBody sends the number as externalId, with trackingReference and
 * retailerId left empty. onResponse collects one status per table row and adds them together.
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

import de.mirezo.deliveries.network.HttpDefaults;

import parsing.HtmlScanner;

import tasks.ParseCallback;

import builders.TrackingUrlBuilder;

public class ParcelPoint extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.ParcelPoint;
	}

	@Override
	public int getAltId() {
		return R.string.ShortParcelPoint;
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerParcelPointTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int position) {
		return "https://parcelpoint.com.au/track";
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String emailLanguage) {
		return "https://parcelpoint.com.au/a/track/search-parcel";
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int position, final String url) {
		return RequestBody.create(
				TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("externalId="), "&trackingReference=&retailerId="),
				HttpDefaults.FORM);
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position,
						   final ParseCallback<?, ?, ?> parseCallback) {
		final HtmlScanner scanner = new HtmlScanner(response);
		final ArrayList<Status> statuses = new ArrayList<Status>();
		scanner.skipTo("table-tracking-details");
		// Moves to the first row. The "<table" bound keeps the search from entering a later table.
		scanner.skipTo("<tr", "<table");
		while (scanner.hasMore) {
			// The date div may hold markup, so it is stripped before being parsed with d MMM y
			// hh:mm a, for example "5 Mar 2021 02:30 PM".
			final String date = TextUtils.stripHtml(scanner.findBetween("date\">", "</div>"), true);
			final String text = TextUtils.clean(scanner.findBetween("type\">", "</span>"));
			final Date dateParsed = DateParser.parse("d MMM y hh:mm a", date);
			statuses.add(StatusFactory.create(delivery.getId(), dateParsed, text, null, position));
			// Advances to the next row within the same table bound before the loop checks hasMore
			// again.
			scanner.skipTo("<tr", "<table");
		}
		// Every collected status goes in one addStatuses call after the loop.
		addStatuses(statuses, true, false, true);
	}

}
