/*
 * Fetches a parcel's history from a JSONP status endpoint and adds one status per history entry.
 * getUrl asks for the callback name callback, and fetchBody strips that wrapper so onResponse
 * receives plain JSON. onResponse reads the date and label of each entry in the history array and
 * records no location.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import json.JsonUtils;

import java.util.HashMap;

import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import org.apache.commons.lang3.RegExUtils;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

public class OrlenPaczka extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId() {
		return R.string.DisplayOrlenPaczka;
	}

	@Override
	public String getUrl(final Delivery delivery, final int type, final String v) {
		// The callback name must stay callback, because fetchBody searches for callback(. The
		// appended current time in milliseconds makes each request URL different.
		return new StringBuilder("https://nadaj.orlenpaczka.pl/parcel/api-status?id=").append(TrackingNumbers.getTrackingId(delivery, type, true, false)).append("&jsonp=callback&_=").append(System.currentTimeMillis()).toString(); 
	}

	@Override
	public void onResponse(final String v, final Delivery delivery, final int type, final ParseCallback<?, ?, ?> callback) {
		try {
			// Whitespace around the unwrapped JSON is removed before parsing.
			final JSONObject data = new JSONObject(StringUtils.trim(v));
			final JSONArray allStatuses = data.optJSONArray("history");
			if (allStatuses == null) return;

			JSONObject status;
			String date;
			String stat;
			for (int i = 0; i < allStatuses.length(); ++i) {
				status = allStatuses.getJSONObject(i);
				// Commas are removed, so a value shaped like d-M-y, H:m fits the d-M-y H:m
				// pattern.
				date = RegExUtils.removeAll(JsonUtils.getString(status,  "date"), "[,]");
				stat = TextUtils.clean(JsonUtils.getString(status,  "label"));

				addStatusParams(DateParser.parse("d-M-y H:m", date), stat, null, delivery.getId(), type, false, true);
			}
		} catch (final JSONException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}

	@Override
	public int getId() {
		return R.string.OrlenPaczka;
	}

	@Override
	public String fetchBody(final String url, final RequestBody httpRequest, final String requestBody, final String encoding, final boolean redirect, final HashMap<String, String> headers,
							final CookieJar context, final Delivery delivery, final int type, final ParseCallback<?, ?, ?> callback) {
		String result = super.fetchBody(url, httpRequest, requestBody, encoding, redirect, headers, context, delivery, type, callback);
		// Strip the JSONP callback wrapper
		result = StringUtils.substringBeforeLast(StringUtils.substringAfter(result, "callback("), ")");
		// For example, callback({...}) becomes {...}, and text after the last ) is dropped. A null
		// body, or one without callback(, ends as an empty string.
		return StringUtils.isEmpty(result) ? "" : result;
	}

	@Override
	public int getAltId() {
		return R.string.ShortOrlenPaczka;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerOrlenPaczkaTextColor;
	}

	@Override
	public void onUrlDetected(Delivery d, String u) {
		// Only orlenpaczka.pl links that carry a numer parameter take the tracking ID from it.
		if (u.contains("orlenpaczka.pl") && u.contains("numer=")) {
			d.set(Delivery.TRACKING_ID, extractUrlParam(u, "numer", false));
		}
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerOrlenPaczkaBackgroundColor;
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int type) {
		return TrackingUrlBuilder.build(delivery, type, true, false, new StringBuilder("https://www.orlenpaczka.pl/sledz-paczke/?numer="));
	}
}
