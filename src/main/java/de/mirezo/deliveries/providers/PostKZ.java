/*
 * Tracks Kazakh post shipments through a JSON API whose events carry status codes instead of
 * texts. fetchBody first loads a code-to-text mapping into the inherited responseBody field and
 * sets responseTime, skipping that download while isCacheValid() is true. It then fetches the
 * tracking events. onResponse depends on that mapping being in responseBody: it walks the events
 * grouped by day and activity, turns each activity's codes into one message via getStatusForCode,
 * and hands all statuses to addStatuses in one call. onUrlDetected takes the tracking number from
 * a pasted link.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import json.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import storage.StatusFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

import org.apache.commons.lang3.StringUtils;

public class PostKZ extends Provider {
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostKZ;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostKZ;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerPostKzTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPostKzBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int flags, final String extraInfo) {
		return TrackingUrlBuilder.build(
				delivery, flags, true, false,
				new StringBuilder("https://track.kazpost.kz/api/v2/"), "/events");
	}

	@Override
	public void onResponse(final String r, final Delivery delivery, final int flags, final ParseCallback<?, ?, ?> asyncLoader) {
		final JSONObject mappingsJson;
		try {
			// responseBody holds the mapping text stored by fetchBody; if it cannot be parsed, the
			// method returns before addStatuses, so no status is added.
			mappingsJson = new JSONObject(responseBody);
		} catch (final JSONException e) {
			Logger.get(Deliveries.getContext()).error(getName() + "_Mapping", "JSONException", e);
			return;
		}

		final ArrayList<Status> statuses = new ArrayList<>();
		try {
			final JSONObject trackJson = new JSONObject(r);
			final JSONArray eventsArr = trackJson.optJSONArray("events");
			// A reply without an "events" array returns here inside the try, which also skips the
			// addStatuses call at the end.
			if (eventsArr == null) {
				return;
			}

			for (int i = 0; i < eventsArr.length(); ++i) {
				final JSONObject day = eventsArr .getJSONObject(i);
				final String date = JsonUtils.getString(day, "date");
				// Day groups without a date are skipped, because the date is needed to build each
				// activity's timestamp.
				if (StringUtils.isEmpty(date)) {
					continue;
				}

				final JSONArray statusArr = day.getJSONArray("activity");
				for (int k = 0; k < statusArr.length(); ++k) {
					final JSONObject status = statusArr.getJSONObject(k);
					// Empty activity objects are skipped; any other activity must have "time" and
					// "status", or getString/getJSONArray throws.
					if (status.length() == 0) {
						continue;
					}

					final String time = status.getString("time");
					final String location = formatCityCountry(JsonUtils.getString(status, "zip"), JsonUtils.getString(status, "city"));

					// The message starts as null and each code's text is joined on with a newline,
					// so codes A and B give "textA\ntextB". An unknown code adds an empty text
					// from getStatusForCode.
					String message = null;
					final JSONArray codes = status.getJSONArray("status");
					for (int code = 0; code < codes.length(); ++code) {
						message = TextUtils.join(message, getStatusForCode(codes.getString(code), mappingsJson), "\n");
					}

					// The day's date and the activity's time are joined with a space to match the
					// "d.M.y H:m" pattern.
					final Date d = DateParser.parse("d.M.y H:m", date + " " + time);
					statuses.add(StatusFactory.create(delivery.getId(), d, message, location, flags));
				}
			}
		} catch (final JSONException e) {
			// A JSONException stops parsing at that point, but statuses collected before it are
			// still passed to addStatuses below.
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}

		addStatuses(statuses, true, false, true);
	}

	/**
	 * Looks the code up as a key of the mapping object and returns its "title_kz" text. When the
	 * code is absent, or the field reads as null, it logs an error and returns "" so that one bad
	 * code does not end parsing.
	 */
	public final String getStatusForCode(final String code, final JSONObject mappingJson) {
		final JSONObject obj = mappingJson.optJSONObject(code);
		if (obj == null) {
			Logger.get(Deliveries.getContext()).error(getName() + " getStatusForCode: invalid code: " + code);
			return "";
		}

		final String s = JsonUtils.getString(obj, "title_kz");
		if (s == null) {
			Logger.get(Deliveries.getContext()).error(getName() + " getStatusForCode: JSON field 'title_kz' missing: " + code);
			return "";
		}
		return s;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// The tracking number is the segment after "track/" up to the next "/".
		if (url.contains("post.kz")) {
			final String trackingNumber = extractDecoded(url, "track/", "/", false);
			delivery.set(Delivery.TRACKING_ID, trackingNumber);
		}
	}

	@Override
	public String fetchBody(final String myUrl, final RequestBody request, final String extraInfo, final String sourceCode,
					 final boolean fromBg, final HashMap<String, String> headers, final CookieJar ctx,
					 final Delivery delivery, final int flags, final ParseCallback<?, ?, ?> asyncLoader) {
		// status codes are mapped to texts, so the mapping is loaded first unless it is still cached
		if (!isCacheValid()) {
			final String statusMappingsUrl = "http://track.kazpost.kz/api/v2/status_mappings/index.json";
			// The mapping is fetched with no request body, using the same headers, cookie jar and
			// flags as the tracking request.
			responseBody = super.fetchBody(statusMappingsUrl, null, extraInfo, sourceCode, fromBg, headers, ctx, delivery, flags, asyncLoader);
			// An empty mapping response ends the fetch with "", so the tracking request is not
			// sent.
			if (StringUtils.isEmpty(responseBody)) {
				return "";
			}

			responseTime = System.currentTimeMillis();
		}

		// The tracking request is sent with the caller's original arguments once a mapping is
		// present.
		return super.fetchBody(myUrl, request, extraInfo, sourceCode, fromBg, headers, ctx, delivery, flags, asyncLoader);
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int flags) {
		// getUrlDefault points at the provider's web page rather than the JSON events API used by
		// getUrl.
		return TrackingUrlBuilder.build(
				delivery, flags, true, false,
				new StringBuilder("https://post.kz/services/postal/"));
	}
}
