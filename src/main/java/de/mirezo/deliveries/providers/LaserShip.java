/*
 * Reads a JSON tracking record with an optional estimated delivery date, recipient and sender
 * addresses, and an Events array. The addresses are stored as delivery details and each event
 * becomes a status, with both kinds of address built by the same formatAddress helper. A JSON
 * error is logged and ends parsing, and whatever was added before the error is kept.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;

import org.apache.commons.lang3.StringUtils;
import de.mirezo.deliveries.db.DeliveryDetail;

import json.JsonUtils;

import java.util.Date;
import java.util.List;

import storage.DeliveryDetailStore;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

public class LaserShip extends Provider {

	@Override
	public int getId() {
		return R.string.LaserShip;
	}

	@Override
	public String getUrl(final Delivery delivery, final int offset, final String newId) {
		// JSON form of the tracking page; getUrlDefault gives the same path without /json for
		// display.
		return String.format("https://www.lasership.com/track/%s/json", TrackingNumbers.getTrackingId(delivery, offset, true, false));
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int offset, final ParseCallback<?, ?, ?> callback) {
		try {
			final JSONObject json = new JSONObject(response);
			// The estimate is optional; when parsing yields null, the stored estimate is left
			// unchanged.
			final RelativeDate delivered = parseRelativeDateUs("y-M-d", JsonUtils.getString(json, "EstimatedDeliveryDate"));
			if (delivered != null) {
				TrackingNumbers.setEstimatedDate(delivery, offset, delivered);
			}
			// Existing details are loaded once and passed to both addOrMergeDetail calls, so
			// recipient and sender are merged against the stored rows rather than added again on
			// each refresh.
			List<DeliveryDetail> details = DeliveryDetailStore.load(delivery.getId(), offset, false);
			DeliveryDetail dd = DeliveryDetailStore.create(delivery.getId(), offset, R.string.Recipient, formatAddress(json.optJSONObject("Destination")));
			addOrMergeDetail(dd, delivery, details);
			dd = DeliveryDetailStore.create(delivery.getId(), offset, R.string.Sender, formatAddress(json.optJSONObject("Origin")));
			addOrMergeDetail(dd, delivery, details);
			// getJSONArray throws when Events is missing, which goes to the catch below after the
			// details were already handled.
			final JSONArray events = json.getJSONArray("Events");
			for (int i = 0; i < events.length(); i++) {
				final JSONObject event = events.getJSONObject(i);
				final Date date = DateParser.parse("y-M-d'T'H:m:s", JsonUtils.getString(event, "DateTime"));
				final String location = formatAddress(event);
				String description = JsonUtils.getString(event, "EventLongText");
				// The long event text is preferred; the short text is used only when the long one
				// is empty.
				if (StringUtils.isEmpty(description)) {
					description = JsonUtils.getString(event, "EventShortText");
				}
				// Signature and location join as "signature (location)"; when present, they are
				// appended to the description on a new line after "Left with: ".
				final String signature = TextUtils.joinWrapped(JsonUtils.getString(event, "Signature"), JsonUtils.getString(event, "Location"), " (", ")");
				if (StringUtils.isNotEmpty(signature)) {
					description = TextUtils.join(description, signature, "\nLeft with: ");
				}
				// Each event is added at once, so events parsed before a later malformed one are
				// kept.
				addStatusParams(date, description, location, delivery.getId(), offset, true, true);
			}
		} catch (final JSONException e) {
			Logger.get(Deliveries.getAppContext()).error(getName(), "JSONException", e);
		}
	}

	@Override
	public int getAltId() {
		return R.string.ShortLaserShip;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.black;
	}

	/**
	 * Builds a location from PostalCode, City, State and Country only, passing null for the first
	 * three address parts. A null object, which optJSONObject returns for a missing key, gives
	 * null.
	 */
	public final String formatAddress(final JSONObject json) {
		if (json == null) {
			return null;
		}
		return formatAddress(null, null, null, JsonUtils.getString(json, "PostalCode"), JsonUtils.getString(json, "City"), JsonUtils.getString(json, "State"), JsonUtils.getString(json, "Country"));
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// Handles two link forms: a query parameter named track_number_input, or the path segment
		// after /track/ up to the next slash.
		if (url.contains("lasership.")) {
			if (url.contains("track_number_input=")) {
				delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "track_number_input", false));
			} else if (url.contains("/track/")) {
				delivery.set(Delivery.TRACKING_ID, extractDecoded(url, "/track/", "/", false));
			}
		}
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerLaserShipBackgroundColor;
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int offset) {
		return TrackingUrlBuilder.build(delivery, offset, true, false, new StringBuilder("https://www.lasership.com/track/"));
	}

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

}
