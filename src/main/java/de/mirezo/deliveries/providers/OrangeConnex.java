/*
 * Tracks parcels through a JSON POST. getUrl gives a fixed traces endpoint, and getRequestBody
 * puts the tracking number into the body. onResponse walks each waybill in the result, turns its
 * traces into a list of statuses added in one batch, then stores recipient and sender details.
 * Times are parsed with a zone prefix that formatTimeZone builds from the hour offset, and
 * getAddress picks names or codes for each address.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;

import json.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import storage.DeliveryDetailStore;
import storage.StatusFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import de.mirezo.deliveries.network.HttpDefaults;

public class OrangeConnex extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId() {
		return R.string.DisplayOrangeConnex;
	}

	@Override
	public String getUrl(final Delivery delivery, final int type, final String deprecated) {
		// The URL carries no tracking number, because the number travels in the body built by
		// getRequestBody.
		return "https://azure-cn.orangeconnex.com/oc/capricorn-website/website/v1/tracking/traces";
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int type, final ParseCallback<?, ?, ?> callback) {
		try {
			// A missing result object throws and ends up in the log below, while a missing
			// waybills array just returns.
			final JSONObject json = new JSONObject(response).getJSONObject("result");
			final JSONArray itemsArray = json.optJSONArray("waybills");
			if (itemsArray == null) return;

			JSONObject statusObj;
			String status;
			String location;
			String sDate;
			Date aDate;

			for (int i = 0; i < itemsArray.length(); ++i) {
				final JSONObject itemJson = itemsArray.getJSONObject(i);
				final JSONArray dates = itemJson.optJSONArray("traces");
				if (dates != null) {
					// The statuses of one waybill are collected here and handed over together, in
					// one addStatuses call per waybill.
					final ArrayList<Status> parsedStatus = new ArrayList<>(dates.length());
					for (int iStatus = 0; iStatus < dates.length(); ++iStatus) {
						statusObj = dates.getJSONObject(iStatus);
						status = JsonUtils.getString(statusObj, "eventDesc");
						location = formatPostCodeCityCountry(JsonUtils.getString(statusObj, "oprZipCode"),
													   JsonUtils.getString(statusObj, "oprCity"),
													   JsonUtils.getString(statusObj, "oprCountry"));
						sDate = JsonUtils.getString(statusObj, "oprTime");
						// The zone offset goes in front of the time so the Z pattern can read it;
						// for example, zone -5 yields the prefix -0500 before the time text.
						aDate = DateParser.parse("Z y-M-d H:m", formatTimeZone(JsonUtils.getString(statusObj, "oprTimeZone")) + " " + sDate);
						parsedStatus.add(StatusFactory.create(delivery.getId(), aDate, status, location, type));
					}
					addStatuses(parsedStatus, true, false, true);
				}

				// Add sender and recipient
				final List<DeliveryDetail> details = DeliveryDetailStore.load(delivery.getId(), type, false);
				String address;

				// Details are reloaded for every waybill, so each merge sees the entries already
				// stored, and the consignee fields become the recipient.
				address = getAddress(JsonUtils.getString(itemJson, "consigneeZipCode"),
									 JsonUtils.getString(itemJson, "consigneeCityCode"),
									 JsonUtils.getString(itemJson, "consigneeCityName"),
									 JsonUtils.getString(itemJson,  "consigneeCountryCode"),
									 JsonUtils.getString(itemJson,  "consigneeCountryName"));
				addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), type, R.string.Recipient, address), delivery, details);

				// The consignment fields are stored as the sender.
				address = getAddress(JsonUtils.getString(itemJson, "consignmentZipCode"),
									 JsonUtils.getString(itemJson, "consignmentCityCode"),
									 JsonUtils.getString(itemJson, "consignmentCityName"),
									 JsonUtils.getString(itemJson,  "consignmentCountryCode"),
									 JsonUtils.getString(itemJson,  "consignmentCountryName"));
				addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), type, R.string.Sender, address), delivery, details);
			}
		} catch (final JSONException e) {
			// Statuses and details added before the failure stay in place.
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}

	@Override
	public int getId() {
		return R.string.OrangeConnex;
	}

	@Override
	public RequestBody getRequestBody(Delivery delivery, int type, String templateUrl) {
		// The tracking number goes into a one-element JSON array, giving
		// {"trackingNumbers":["id"]}.
		String v = TrackingUrlBuilder.build(delivery, type, false, false, new StringBuilder("{\"trackingNumbers\":[\""), "\"]}");
		return RequestBody.create(v, HttpDefaults.JSON);
	}

	@Override
	public int getAltId() {
		return R.string.ShortOrangeConnex;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerOrangeConnexBackgroundColor;
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int type) {
		return "https://www.orangeconnex.com/tracking";
	}

	// Uses the city and country names if a city name is given, the codes otherwise
	public final String getAddress(final String zip, final String code, final String city, final String cntCode, final String cntName) {
		// The country choice follows the city name, not the country name. With the city empty, the
		// city code and country code are used even if a country name exists, and with a city set
		// the country name is used even if it is empty.
		return formatPostCodeCityCountry(zip, 
							      (!StringUtils.isEmpty(city)) ? city : code, 
							      (!StringUtils.isEmpty(city)) ? cntName : cntCode);
	}

	// Turns an hour offset like "8" or "-5" into "+0800" / "-0500"
	public final String formatTimeZone(final String timeZone) {
		// A null or empty offset means UTC, so it returns +0000.
		if (StringUtils.isEmpty(timeZone)) {
			return "+0000";
		}
		String tz = timeZone;
		String hour = "+";
		// An explicit sign is split off, and without one the offset counts as positive.
		if (StringUtils.startsWithAny(tz, "+", "-")) {
			hour = StringUtils.left(tz, 1);
			tz = StringUtils.substring(tz, 1);
		}
		// A lone sign such as - leaves nothing, which becomes 00, giving -0000.
		final String timeZoneHours = StringUtils.defaultIfEmpty(tz, "00");
		// A one-digit hour is zero-padded and the minutes are always 00, so 8 gives +0800 and +10
		// gives +1000; hour text longer than one character is used as is.
		return hour + (StringUtils.length(timeZoneHours) == 1 ? "0" + timeZoneHours : timeZoneHours) + "00";
	}
}
