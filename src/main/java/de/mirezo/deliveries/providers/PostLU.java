/*
 * Tracks Luxembourg post shipments in two requests. getUrl returns a configuration JSON URL with a
 * random query value. fetchBody loads that configuration without a body, takes the client id and
 * API URL from it or falls back to defaults, sets the X-IBM-Client-Id header, and then sends the
 * JSON body from getRequestBody to the API. onResponse reads the events of the first returned
 * item. supportsHistory returns false.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import json.JsonUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;

import builders.TrackingUrlBuilder;
import builders.HeaderMapBuilder;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

public class PostLU extends Provider {
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostLU;
	}

	@Override
	public int getAltId() {
		return R.string.ShortPostLU;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostLU;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerPostLuTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int flags) {
		return "https://www.post.lu/particuliers/trackandtrace";
	}

	@Override
	public String getUrl(final Delivery delivery, final int flags, final String extraInfo) {
		// appends six random letters or digits; unassigned (0), private use (18) and surrogate (19) code points are skipped
		final Random random = new Random();
		// count is the number of characters still needed. Each pass sets remaining to count - 1
		// and then stores back into count, which keeps count when a draw is rejected and lowers it
		// after an append.
		int count = 6;
		final StringBuilder builder = new StringBuilder(6);
		while (true) {
			int remaining = count - 1;
			// Returns once six characters have been appended. The text is lowercased, so the value
			// has only lowercase letters and digits.
			if (count == 0) {
				return "https://www.post.lu/ng-conf/trackandtrace-web.json?random="
						+ builder.toString().toLowerCase();
			}
			// Draws code points 32 to 122, so only ASCII characters are candidates and charCount
			// is 1 for every draw.
			final int codePoint = random.nextInt(91) + 32;
			final int type = Character.getType(codePoint);
			if (type != 0 && type != 18 && type != 19) {
				final int charCount = Character.charCount(codePoint);
				if (remaining != 0 || charCount <= 1) {
					// Drawing '#' (35) adds 1 back to remaining, so count stays at 6 and another
					// character is drawn. Drawing 'K' (75) appends it, and count drops to 5.
					if (!Character.isLetter(codePoint) && !Character.isDigit(codePoint)) {
						remaining++;
					} else {
						builder.appendCodePoint(codePoint);
						if (charCount == 2) {
							remaining--;
						}
					}
					count = remaining;
					continue;
				}
			}
			count = remaining + 1;
		}
	}

	@Override
	public HashMap<String, String> getHeaders(final String myUrl, final Delivery delivery, final int flags) {
		// Sends the default locale's language only if it is "de" or "fr", and "en" for any other
		// language.
		String lang = Locale.getDefault().getLanguage();
		if (!StringUtils.equalsAny(lang, "de", "fr")) {
			lang = "en";
		}
		return HeaderMapBuilder.build(2, "Accept-Language", lang);
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int flags, final String extraInfo) {
		// The number is placed in a one-element JSON array: {"ids":["<number>"]}.
		return RequestBody.create(
				TrackingUrlBuilder.build(
						delivery, flags, false, false,
						new StringBuilder("{\"ids\":[\""), "\"]}"),
				HttpDefaults.JSON);
	}

	@Override
	public String fetchBody(
			final String myUrl, final RequestBody request, final String extraInfo, final String sourceCode,
			final boolean fromBg, final HashMap<String, String> headers, final CookieJar ctx,
			final Delivery delivery, final int flags, final ParseCallback<?, ?, ?> asyncLoader) {
		// the configuration supplies the client id and the API url, the defaults are used otherwise
		final String response = super.fetchBody(myUrl, null, extraInfo, sourceCode, fromBg, headers, ctx, delivery, flags, asyncLoader);

		// These defaults are used when the configuration is empty, cannot be parsed, or lacks the
		// fields.
		String clientId = "YOUR_CLIENT_ID";
		String url = "https://api.post.lu/services/trackandtrace-api/items";

		if (!StringUtils.isEmpty(response)) {
			try {
				final JSONObject content = new JSONObject(response);

				final String implClientId = JsonUtils.getString(content, "clientId");
				if (!StringUtils.isEmpty(implClientId)) {
					clientId = implClientId;
				}

				final JSONObject api = content.optJSONObject("trackandtrace-api");
				if (api != null) {
					final String baseUrl = JsonUtils.getString(api, "url");
					// The API URL changes only when the base starts with "http" and "findItems"
					// starts with "/"; the two are then joined.
					if (StringUtils.startsWith(baseUrl, "http")) {
						final String method = JsonUtils.getString(api, "findItems");
						if (StringUtils.startsWith(method, "/")) {
							url = baseUrl + method;
						}
					}
				}
			} catch (final JSONException e) {
				Logger.get(Deliveries.getContext()).error(getName() + "_params", "JSONException", e);
			}
		}
		// Writes into the caller's headers map, which must be non-null; the client id then goes
		// with the API request below.
		headers.put("X-IBM-Client-Id", clientId);

		// The second request goes to the resolved API URL with the JSON body from getRequestBody.
		return super.fetchBody(url, request, extraInfo, sourceCode, fromBg, headers, ctx, delivery, flags, asyncLoader);
	}

	@Override
	public void onResponse(final String r, final Delivery delivery, final int flags, final ParseCallback<?, ?, ?> asyncLoader) {
		try {
			final JSONArray items = new JSONObject(r).optJSONArray("items");
			// A reply with no "items" or an empty array adds no status.
			if (items == null || items.length() < 1) {
				return;
			}

			// Only the first item is read, matching the single id sent in the request body.
			final JSONArray trackedEvents = items.getJSONObject(0).optJSONArray("trackedEvents");
			if (trackedEvents != null) {
				for (int i = trackedEvents.length() - 1; i >= 0; --i) {
					final JSONObject event = trackedEvents.getJSONObject(i);
					final String date = JsonUtils.getString(event, "eventDate");
					final String location = JsonUtils.getString(event, "place");
					final String info = JsonUtils.getString(event, "label");
					// Events are walked from last to first. The "y-M-d" pattern has no time field,
					// so each status carries a date only.
					addStatusParams(DateParser.parse("y-M-d", date), info, location, delivery.getId(), flags, false, true);
				}
			}
		} catch (final JSONException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}
}
