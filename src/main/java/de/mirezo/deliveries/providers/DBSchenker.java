/*
 * Fetches shipment data as JSON from a search endpoint and records the first matching shipment's
 * weight and dated events. Only the first element of foundShipmentOverviewItems is used. Once that
 * element exists, shipmentInformation and details are required. If either is missing, a
 * JSONException is raised, logged, and parsing ends. getUrl returns the JSON data address.
 * getUrlDefault returns a page address with a refNumber parameter, and onUrlDetected reads that
 * parameter back from a pasted link. DBSchenkerSe extends this class and inherits its description,
 * colours and short name.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.TrackingUrlBuilder;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.sql.Timestamp;
import java.util.Date;

import json.JsonUtils;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.ParseCallback;

import org.apache.commons.lang3.StringUtils;

import helpers.ResourceText;
import helpers.TextUtils;

public class DBSchenker extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		// The tracking id is appended as the searchText query value.
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("https://eschenker.dbschenker.com/nges-portal/public/en-US_US/resources/tracking/search/schenker?searchText="));
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		try {
			final JSONObject json = new JSONObject(response);
			final JSONArray searchResultItems = json.optJSONArray("foundShipmentOverviewItems");

			// An absent or empty result array adds nothing and is not treated as an error.
			if (searchResultItems != null && searchResultItems.length() >= 1) {
				final JSONObject searchResultItem = searchResultItems.getJSONObject(0);
				final JSONObject shipmentInformation = searchResultItem.getJSONObject("shipmentInformation");
				final JSONObject details = shipmentInformation.getJSONObject("details");

				final JSONObject packageInformation = details.optJSONObject("packageInformation");

				// Weight is optional. A missing packageInformation object or an empty grossWeight
				// skips the detail, and the value is stored as received with no unit appended.
				if (packageInformation != null) {
					final String grossWeight = JsonUtils.getString(packageInformation, "grossWeight");

					if (StringUtils.isNotEmpty(grossWeight)) {
						addDetail(R.string.Weight, grossWeight, delivery, position);
					}
				}

				final JSONArray eventDetailItems = details.optJSONArray("eventDetailsItems");

				// A missing event array still leaves any weight detail already added.
				if (eventDetailItems != null) {
					for (int i = 0; i < eventDetailItems.length(); i++) {
						final JSONObject eventDetailItem = eventDetailItems.getJSONObject(i);
						final JSONObject eventDateJson = eventDetailItem.optJSONObject("eventDate");

						// Events without an eventDate object are skipped. When one is present,
						// "timestamp" is required as a long; a missing or non-numeric value throws
						// and ends the whole parse.
						if (eventDateJson != null) {
							final long timestamp = eventDateJson.getLong("timestamp");
							final String description = TextUtils.clean(JsonUtils.getString(eventDetailItem, "description"));
							final String location = TextUtils.clean(JsonUtils.getString(eventDetailItem, "location"));
							final String country = TextUtils.clean(JsonUtils.getString(eventDetailItem, "country"));

							// Join location and country
							final String fullLocation = formatCityCountry(location, country);
							// Timestamp takes milliseconds since the epoch and getTime returns the
							// same count, so the Date holds exactly the JSON value. For example,
							// 1000 is one second after the epoch.
							final Timestamp eventTimestamp = new Timestamp(timestamp);
							addStatusParams(new Date(eventTimestamp.getTime()), description, fullLocation, delivery.getId(), position, false, true);
						}
					}
				}
			}
		} catch (final JSONException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}

	@Override
	public int getId() {
		return R.string.DBSchenker;
	}

	@Override
	public String getDescription() {
		// The provider note text is resolved from a string resource each time the method is
		// called.
		return ResourceText.getString(R.string.ProviderNoteDBSchenker);
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}

	@Override
	public int getAltId() {
		return R.string.ShortDBSchenker;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerDbSchenkerTextColor;
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int position) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("https://eschenker.dbschenker.com/app/nges-portal/tracking/schenker-search?refNumber="));
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// Both the host fragment and the "refNumber=" parameter must be present; the parameter
		// value becomes the tracking id.
		if (url.contains("dbschenker.com") && url.contains("refNumber=")) {
			final String trackingId = extractUrlParam(url, "refNumber", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}

}
