/*
 * Tracks shipments through a JSON REST endpoint. getUrl picks a Nordic locale or English,
 * getHeaders supplies the Accept, Referer and key headers, and onResponse reads only the first
 * shipment of TrackingInformationResponse. From that shipment it stores an estimated arrival and
 * sender, recipient, weight, volume and service details, each merged into the details already
 * stored for the delivery. It then builds one list of statuses from every item's
 * estimated-delivery note and events and hands it to addStatuses in a single call. formatAddress
 * turns address objects into text for both parties and for event locations.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;

import json.JsonUtils;

import language.LanguageChecker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import storage.DeliveryDetailStore;
import storage.StatusFactory;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import tasks.ParseCallback;

public class PostNord extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostNord;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostNord;
	}

	@Override
	public int getAltId() {
		return R.string.ShortPostNord;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerPostNordTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}
	/**
	 * onUrlDetected matches these entries as substrings, so the trailing dot on the last entry
	 * lets it match whatever top-level domain follows.
	 */
	public String[] getDomains() {
		return new String[] { "postnord.se", "postnord.fi", "postnorden.com", "postnordlogistics." };
	}
	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aAdditional) {
		// The device locale's language is kept only when it is sv, no, fi or da; any other, such
		// as de, becomes en.
		String language = Locale.getDefault().getLanguage();
		if (!StringUtils.equalsAny(language, "sv", "no", "fi", "da")) {
			language = "en";
		}
		final String id = TrackingNumbers.getTrackingId(aDelivery, aIndex, true, false);
		return "https://api2.postnord.com/rest/shipment/v5/trackandtrace/ntt/shipment/recipientview?id=" + id + "&locale=" + language;
	}

	@Override
	public HashMap<String, String> getHeaders(final String aResult, final Delivery aDelivery, final int aIndex) {
		final HashMap<String, String> headers = new HashMap<>(3);
		headers.put("Accept", "application/json, text/javascript, */*; q=0.01");
		headers.put("Referer", "https://www.postnord.se/");
		headers.put("x-bap-key", "YOUR_POSTNORD_BAP_KEY");
		return headers;
	}

	/**
	 * Returns null for a null object, for an empty result, or when the result matches "postnord"
	 * ignoring case.
	 */
	public final String formatAddress(final JSONObject aAddress, final boolean aIsLocation) {
		if (aAddress == null)
			return null;

		String name = JsonUtils.getString(aAddress, "displayName");
		final String city = JsonUtils.getString(aAddress, "city");
		// A display name that matches the city ignoring case is dropped so the city is not listed
		// twice.
		if (StringUtils.equalsIgnoreCase(name, city)) {
			name = "";
		}
		// Event location objects spell the key postcode while party addresses use postCode, and
		// aIsLocation selects between them.
		String address = formatAddressNoState(name, JsonUtils.getString(aAddress, "street1"), JsonUtils.getString(aAddress, "street2"), JsonUtils.getString(aAddress, aIsLocation ? "postcode" : "postCode"), city, JsonUtils.getString(aAddress, "country"));
		if (StringUtils.isEmpty(address) || StringUtils.equalsIgnoreCase(address, "postnord")) {
			address = null;
		}

		return address;
	}

	@Override
	public void onResponse(final String aResult, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aCallback) {
		// Loaded before the try so every detail created below can be merged against what is
		// already stored.
		final List<DeliveryDetail> deliveryDetails = DeliveryDetailStore.load(aDelivery.getId(), aIndex, false);

		try {
			final JSONObject object = new JSONObject(aResult).getJSONObject("TrackingInformationResponse");
			final JSONArray shipments = object.getJSONArray("shipments");
			// An empty shipments array stores nothing; only the first shipment is read.
			if (shipments.length() == 0)
				return;

			final JSONObject shipment = shipments.getJSONObject(0);
			final RelativeDate delivery = parseRelativeDateUs("yyyy-MM-dd'T'HH:mm:ss", JsonUtils.getString(shipment, "estimatedTimeOfArrival"));
			if (delivery != null) {
				TrackingNumbers.setEstimatedDate(aDelivery, aIndex, delivery);
			}


			final JSONObject senderObject = shipment.optJSONObject("consignor");
			if (senderObject != null) {
				// Name and formatted address are joined with ", "; formatAddress returns null when
				// the address object is missing.
				final String senderString = TextUtils.join(JsonUtils.getString(senderObject, "name"), formatAddress(senderObject.optJSONObject("address"), false), ", ");
				final DeliveryDetail senderDetail = DeliveryDetailStore.create(aDelivery.getId(), aIndex, R.string.Sender, senderString);
				addOrMergeDetail(senderDetail, aDelivery, deliveryDetails);
			}

			final JSONObject receiverObject = shipment.optJSONObject("consignee");
			if (receiverObject != null) {
				final String receiverString = TextUtils.join(JsonUtils.getString(receiverObject, "name"), formatAddress(receiverObject.optJSONObject("address"), false), ", ");
				final DeliveryDetail receiverDetail = DeliveryDetailStore.create(aDelivery.getId(), aIndex, R.string.Recipient, receiverString);
				addOrMergeDetail(receiverDetail, aDelivery, deliveryDetails);
			}

			final JSONObject weightObject = shipment.optJSONObject("totalWeight");
			if (weightObject != null) {
				// Value and unit are joined with an empty separator, so the unit follows the value
				// directly.
				final String weightString = TextUtils.join(JsonUtils.getString(weightObject, "value"), JsonUtils.getString(weightObject, "unit"), "");
				final DeliveryDetail weightDetail = DeliveryDetailStore.create(aDelivery.getId(), aIndex, R.string.Weight, weightString);
				addOrMergeDetail(weightDetail, aDelivery, deliveryDetails);
			}

			final JSONObject volumeObject = shipment.optJSONObject("totalVolume");
			if (volumeObject != null) {
				// Any m3 in the unit is replaced by m³ before joining.
				final String volumeString = TextUtils.join(JsonUtils.getString(volumeObject, "value"), StringUtils.replace(JsonUtils.getString(volumeObject, "unit"), "m3", "m³"), "");
				final DeliveryDetail volumeDetail = DeliveryDetailStore.create(aDelivery.getId(), aIndex, R.string.Volume, volumeString);
				addOrMergeDetail(volumeDetail, aDelivery, deliveryDetails);
			}

			final JSONObject serviceobject = shipment.optJSONObject("service");
			if (serviceobject != null) {
				final String serviceString = JsonUtils.getString(serviceobject, "name");
				final DeliveryDetail serviceDetail = DeliveryDetailStore.create(aDelivery.getId(), aIndex, R.string.Service, serviceString);
				addOrMergeDetail(serviceDetail, aDelivery, deliveryDetails);
			}


			// Statuses
			final JSONArray items = shipment.optJSONArray("items");
			// Without items, the details stored above are kept but addStatuses is never called.
			if (items == null)
				return;

			final ArrayList<Status> statuses = new ArrayList<>();
			for (int i = 0; i < items.length(); i++) {
				final JSONObject item = items.getJSONObject(i);

				final String estimatedDateString = JsonUtils.getString(item, "deliveryDate");
				final JSONObject estimatedObject = item.optJSONObject("statusText");
				// An item with both a delivery date and a status text gets an extra status for the
				// expected delivery; the cleaned body is used, or the header when the body is
				// empty.
				if (StringUtils.isNotEmpty(estimatedDateString) && estimatedObject != null) {
					String body = TextUtils.clean(JsonUtils.getString(estimatedObject, "body"));
					if (StringUtils.isEmpty(body)) {
						body = TextUtils.clean(JsonUtils.getString(estimatedObject, "header"));
					}
					final Date estimatedDate = DateParser.parse("yyyy-MM-dd'T'HH:mm:ss", estimatedDateString);
					// Inserted at index 0, so all estimated-delivery statuses come before every
					// event status; with two items, the second item's note ends up ahead of the
					// first item's.
					statuses.add(0, StatusFactory.create(aDelivery.getId(), estimatedDate, body, null, aIndex));
				}

				// getJSONArray throws when an item has no events, which skips addStatuses for the
				// whole reply.
				final JSONArray events = item.getJSONArray("events");
				for (int j = 0; j < events.length(); j++) {
					final JSONObject event = events.getJSONObject(j);
					final String timeString = JsonUtils.getString(event, "eventTime");
					final String el = JsonUtils.getString(event, "eventDescription");
					final JSONObject destinationObject = event.optJSONObject("location");

					// A missing eventTime gives a status with a null time rather than dropping the
					// event.
					final Date statusTime = timeString == null ? null : DateParser.parse("yyyy-MM-dd'T'HH:mm:ss", timeString);
					final String destination = destinationObject != null ? formatAddress(destinationObject, true) : null;
					statuses.add(StatusFactory.create(aDelivery.getId(), statusTime, el, destination, aIndex));
				}
			}

			// All statuses are handed over in one call after the loop, so a JSONException part way
			// through leaves none of them added.
			addStatuses(statuses, true, false, true);
		} catch (final JSONException e) {
			Logger.get(Deliveries.getAppContext()).error(getName(), "JSONException", e);
		}
	}

	@Override
	public void onUrlDetected(final Delivery aDelivery, final String aUrl) {
		// The first parameter found wins, in the order id, search, itemid, shipmentid, shipmentId;
		// contains is case-sensitive, so the two shipment spellings are checked separately.
		if (StringUtils.containsAny(aUrl, getDomains())) {
			if (aUrl.contains("id=")) {
				final String parcel = extractUrlParam(aUrl, "id", false);
				aDelivery.set(Delivery.TRACKING_ID, parcel);
			} else if (aUrl.contains("search=")) {
				final String parcel = extractUrlParam(aUrl, "search", false);
				aDelivery.set(Delivery.TRACKING_ID, parcel);
			} else if (aUrl.contains("itemid=")) {
				final String parcel = extractUrlParam(aUrl, "itemid", false);
				aDelivery.set(Delivery.TRACKING_ID, parcel);
			} else if (aUrl.contains("shipmentid=")) {
				final String parcel = extractUrlParam(aUrl, "shipmentid", false);
				aDelivery.set(Delivery.TRACKING_ID, parcel);
			} else if (aUrl.contains("shipmentId=")) {
				final String parcel = extractUrlParam(aUrl, "shipmentId", false);
				aDelivery.set(Delivery.TRACKING_ID, parcel);
			}
		}
	}

	@Override
	public String getUrlDefault(final Delivery aDelivery, final int aIndex) {
		// The Swedish page path is used when the app language is Swedish, the English path
		// otherwise.
		return "https://www.postnord.se/" + (LanguageChecker.isLanguage("sv") ? "vara-verktyg/spara-brev-paket-och-pall" : "en/our-tools/track-and-trace") + "?shipmentId=" + TrackingNumbers.getTrackingId(aDelivery, aIndex, true, false);
	}

}
