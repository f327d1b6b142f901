/*
 * Builds Shiprocket tracking data from two responses joined into one string. fetchBody loads the
 * tracking page, takes an order id from a hidden input, fetches that order's estimated delivery
 * JSON and appends it after a "|DIVIDER|" marker. onResponse then reads the joined string in three
 * steps: the event list, the courier service, and finally the estimated date from the JSON after
 * the marker. The parsing relies on fetchBody producing this layout.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import storage.StatusFactory;
import storage.TrackingNumbers;

import org.json.JSONException;
import org.json.JSONObject;

import json.JsonUtils;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

import builders.TrackingUrlBuilder;

import parsing.HtmlScanner;

public class Shiprocket extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getId() {
		return R.string.Shiprocket;
	}

	@Override
	public int getAltId() {
		return R.string.ShortShiprocket;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerShiprocketBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aItemUrl) {
		return TrackingUrlBuilder.build(aDelivery, aIndex, true, false, new StringBuilder("https://shiprocket.co/tracking/"));
	}

	@Override
	public void onResponse(final String aResponse, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aParseCallback) {
		// The scanner sees the whole joined string, but every search in the event loop stops at
		// the closing list tag, so the JSON part is never reached.
		HtmlScanner scanner = new HtmlScanner(aResponse);
		scanner.skipTo("delievery_info");
		scanner.skipTo("<li");
		final ArrayList<Status> parseResults = new ArrayList<>();
		while (scanner.hasMore) {
			// The first two activity elements of an entry hold the info and the location, so the
			// order of these calls decides which is which.
			final String info = TextUtils.clean(scanner.findBetween("<activity>", "</activity>", "</ul>"));
			final String location = TextUtils.stripHtml(scanner.findBetween("<activity>", "</activity>", "</ul>"), true);
			final String date = TextUtils.stripHtml(scanner.findBetween("date'>", "</span>", "</ul>"), true);
			String time = TextUtils.stripHtml(scanner.findBetween("time'>", "</span>", "</ul>"), true);
			// An entry with no time falls back to midnight, written to match the hh:mm a pattern.
			if (StringUtils.isEmpty(time))
				time = "12:00 AM";
			// The pattern carries no year, so the parsed value goes through DateParser.adjustYear
			// before use.
			final Date parsedDate = DateParser.adjustYear(DateParser.parse("d MMM hh:mm a", date + " " + time));
			parseResults.add(StatusFactory.create(aDelivery.getId(), parsedDate, info, location, aIndex));

			scanner.skipTo("<li", "</ul>");
		}
		// Events are added before the second scan so a later failure in the JSON step cannot drop
		// them.
		addStatuses(parseResults, true, false, true);

		// The courier block is searched from the top, not from wherever the event loop stopped.
		scanner.reset();
		scanner.skipTo("courier_info");
		// The search stops at the delievery_info block so a missing courier span cannot pick up
		// text from the event list.
		final String type = TextUtils.stripHtml(scanner.findBetween("<span>", "</span>", "delievery_info"), true);
		addDetail(R.string.Service, type, aDelivery, aIndex);

		// the estimated delivery JSON is appended after the divider by fetchBody
		final String divider = StringUtils.substringAfter(aResponse, "|DIVIDER|");
		// This is empty when no order id was found, because fetchBody then appends nothing after
		// the marker, and also when the marker is absent.
		if (StringUtils.isEmpty(divider))
			return;

		try {
			JSONObject details = new JSONObject(divider);
			// The current estimate is preferred, and the top-level original_etd is used when
			// current_etd is missing or has no date.
			JSONObject currentEtaData = details.optJSONObject("current_etd");
			String etaString = null;
			if (currentEtaData != null)
				etaString = JsonUtils.getString(currentEtaData, "date");
			if (StringUtils.isEmpty(etaString))
				etaString = JsonUtils.getString(details, "original_etd");
			// The value is read as year-month-day, and a null result leaves the stored estimate
			// unchanged.
			final RelativeDate parsedEtaString = parseRelativeDateUs("y-M-d", etaString);
			if (parsedEtaString != null)
				TrackingNumbers.setEstimatedDate(aDelivery, aIndex, parsedEtaString);
		}
		catch (final JSONException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}

	@Override
	public String fetchBody(final String aUrl, final RequestBody aHttpRequest, final String aOptionalCookie, final String aOptionalUserAgent, final boolean aEncodeRequest, final HashMap<String, String> aOptionalRequestProperties, final CookieJar aSession, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aParseCallback) {
		String response = super.fetchBody(aUrl, aHttpRequest, aOptionalCookie, aOptionalUserAgent, aEncodeRequest, aOptionalRequestProperties, aSession, aDelivery, aIndex, aParseCallback);
		// With an empty first page the order id lookup is skipped and onResponse receives an empty
		// string.
		if (StringUtils.isEmpty(response))
			return "";

		// The order id is the value attribute that follows the order_id input name, cut at the
		// next quote.
		String orderId = StringUtils.substringBetween(response, "order_id\" value=\"", "\"");
		String responseEta = "";
		if (StringUtils.isNotEmpty(orderId)) {
			// The second request reuses the caller's headers, cookie values and session, and only
			// the URL changes, with the order id URL-encoded.
			responseEta = super.fetchBody(new StringBuilder("https://apiv2.shiprocket.in/pocx/order-edd/").append(TextUtils.encode(orderId)).toString(), aHttpRequest, aOptionalCookie, aOptionalUserAgent, aEncodeRequest, aOptionalRequestProperties, aSession, aDelivery, aIndex, aParseCallback);
		}

		// The marker is appended even when responseEta is empty, in which case onResponse finds
		// nothing after it and stops.
		return new StringBuilder(response).append("|DIVIDER|").append(responseEta).toString();
	}

	@Override
	public void onUrlDetected(final Delivery aDelivery, final String aUrl) {
		if (aUrl.contains("shiprocket.co") && aUrl.contains("tracking/")) {
			// The tracking number is the decoded segment after "tracking/", up to the next slash
			// if there is one.
			String trackingId = extractDecoded(aUrl, "tracking/", "/", false);
			aDelivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}
}
