package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import android.support.v4.media.a_2;

import codec.Decoder;

import common.TextUtils;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;

import details.DeliveryDetailStore;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import localization.LanguageChecker;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import strings.StringUtils;

import tasks.ParseCallback;

import tracking.TrackingUrlBuilder;

import util.JsonUtils;
import util.StringJoiner;

public class Zajil extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return TrackingUrlBuilder.build(delivery, position, true, false, a_2.a("https://app.shipsy.in/api/client/integration/consignment/track?reference_number="));
	}

	@Override
	public HashMap<String, String> getHeaders(final String url, final Delivery delivery, final int position) {
		final HashMap<String, String> headers = new HashMap<>(1);
		// The Referer is the provider's public site rather than the tracking API URL.
		headers.put("Referer", getUrlDefault(delivery, position));
		return headers;
	}

	@Override
	public void onResponse(final String url, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		try {
			// The url parameter carries the response body here, so it is parsed as the JSON
			// document rather than fetched.
			final JSONObject httpResult = new JSONObject(url);
			final List<DeliveryDetail> deliveryDetails = DeliveryDetailStore.getDetails(delivery.getId(), position, false);
			// optDouble yields NaN when weight is missing or not numeric, so only a real number
			// becomes a weight detail.
			final double weightKg = httpResult.optDouble("weight");
			if (!Double.isNaN(weightKg)) {
				addWeightKg(Double.toString(weightKg), delivery, position, deliveryDetails);
			}
			final String serviceType = TextUtils.normalizeText(JsonUtils.getString(httpResult, "service_type_id"), true);
			addOrMergeDetail(DeliveryDetailStore.getDetail(delivery.getId(), position, R.string.Service, serviceType), delivery, deliveryDetails);
			final JSONArray events = httpResult.optJSONArray("events");
			if (events == null) {
				return;
			}
			// Events are walked from last to first; each one is added with its own timestamp, so
			// order in the array does not decide the date.
			for (int i = events.length() - 1; i >= 0; --i) {
				final JSONObject event = events.getJSONObject(i);
				final long eventTime = event.optLong("event_time");
				// Events without event_time, or with zero, are skipped because no status date can
				// be built for them.
				if (eventTime != 0L) {
					String status = TextUtils.cleanText(JsonUtils.getString(event, "customer_update"));
					// customer_update is preferred; the raw type is the fallback when it is empty.
					if (StringUtils.isEmpty(status)) {
						status = TextUtils.cleanText(JsonUtils.getString(event, "type"));
					}
					final String location = TextUtils.normalizeText(JsonUtils.getString(event, "hub_name"), true);
					addStatusParams(new Date(eventTime), status, location, delivery.getId(), position, false, true);
				}
			}
		} catch (final JSONException e) {
			// Any malformed field aborts the rest of parsing; details already added before the
			// failure are kept.
			Logger.getInstance(Deliveries.getContext()).error(getName(), "JSONException", e);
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
	public int getDescriptionId() {
		return R.color.providerZajilTextColor;
	}

	@Override
	public String getExtraHeader() {
		return Decoder.decode("90114fc5443682a1e311bfaa3b0684", "", StandardCharsets.ISO_8859_1);
	}

	@Override
	public int getShortNameId() {
		return R.color.providerZajilBackgroundColor;
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int position) {
		// Arabic users get the site root; everyone else gets the English path.
		return StringJoiner.join("https://zajil-express.com", LanguageChecker.isLanguage("ar") ? "" : "/en/");
	}
}
