/*
 * Tracks shipments through a JSON tracking endpoint: getUrl appends the delivery's reference to
 * the endpoint, getHeaders sends the carrier home page as Referer, and getExtraHeader supplies a
 * Basic credential. onResponse turns the returned JSON into weight and service details, then adds
 * one status per timed event.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import okhttp3.Credentials;

import helpers.TextUtils;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;

import storage.DeliveryDetailStore;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import language.LanguageChecker;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import tasks.ParseCallback;

import builders.TrackingUrlBuilder;

import json.JsonUtils;

public class Zajil extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("https://app.shipsy.in/api/client/integration/consignment/track?reference_number="));
	}

	@Override
	public HashMap<String, String> getHeaders(final String url, final Delivery delivery, final int position) {
		final HashMap<String, String> headers = new HashMap<>(1);
		// The Referer comes from getUrlDefault, so it follows the same Arabic or English choice.
		headers.put("Referer", getUrlDefault(delivery, position));
		return headers;
	}

	@Override
	public void onResponse(final String url, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		try {
			// The url argument carries the response body, not an address; a malformed body lands
			// in the JSONException handler with nothing stored.
			final JSONObject httpResult = new JSONObject(url);
			final List<DeliveryDetail> deliveryDetails = DeliveryDetailStore.load(delivery.getId(), position, false);
			// optDouble yields NaN for a missing or non-numeric weight, so no weight detail is
			// added; 2.5 is stored as "2.5".
			final double weightKg = httpResult.optDouble("weight");
			if (!Double.isNaN(weightKg)) {
				addWeightKg(Double.toString(weightKg), delivery, position, deliveryDetails);
			}
			final String serviceType = TextUtils.stripHtml(JsonUtils.getString(httpResult, "service_type_id"), true);
			addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Service, serviceType), delivery, deliveryDetails);
			// Without an events array, the weight and service details stay but no statuses are
			// added.
			final JSONArray events = httpResult.optJSONArray("events");
			if (events == null) {
				return;
			}
			// Events are walked from the last index to the first, so statuses are added in reverse
			// array order.
			for (int i = events.length() - 1; i >= 0; --i) {
				final JSONObject event = events.getJSONObject(i);
				// optLong gives 0 for a missing or non-numeric event_time, and such events are
				// skipped; other values go to new Date as epoch milliseconds.
				final long eventTime = event.optLong("event_time");
				if (eventTime != 0L) {
					String status = TextUtils.clean(JsonUtils.getString(event, "customer_update"));
					// An empty customer_update falls back to the event type as the status text.
					if (StringUtils.isEmpty(status)) {
						status = TextUtils.clean(JsonUtils.getString(event, "type"));
					}
					final String location = TextUtils.stripHtml(JsonUtils.getString(event, "hub_name"), true);
					addStatusParams(new Date(eventTime), status, location, delivery.getId(), position, false, true);
				}
			}
		} catch (final JSONException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}

	@Override
	public int getId() {
		return R.string.Zajil;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayZajil;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerZajilTextColor;
	}

	@Override
	public String getExtraHeader() {
		// A Basic credential built from a fixed user name and an empty password, encoded as
		// ISO-8859-1.
		return Credentials.basic("908f97ab3fc6f77e33150524cd3047", "", StandardCharsets.ISO_8859_1);
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerZajilBackgroundColor;
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int position) {
		// Arabic gets the site root; any other language gets the /en/ path.
		return "https://zajil-express.com" + (LanguageChecker.isLanguage("ar") ? "" : "/en/");
	}
}
