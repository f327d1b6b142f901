/*
 * Queries a JSON tracking endpoint for one barcode and turns the first result into delivery
 * details and status entries. getUrl builds the request URL and getHeaders asks for JSON.
 * onResponse loads the details already in DeliveryDetailStore and passes them to addOrMergeDetail
 * for service, sender and recipient, then adds one status per history entry. joinJsonFields
 * formats the optional location, country and name fields of an object into one address string.
 * getUrlDefault gives the human-facing tracking page instead of the API.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;

import json.JsonUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import storage.DeliveryDetailStore;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import builders.HeaderMapBuilder;
import builders.TrackingUrlBuilder;

import org.apache.commons.lang3.StringUtils;

import tasks.ParseCallback;

import helpers.DateParser;

public class PostRU extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.PostRU;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerPostRuTextColor;
	}

	@Override
	public int getBackgroundColorId()
	{
		return android.R.color.white;
	}

	@Override
	public int getStringId()
	{
		return R.string.DisplayPostRU;
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pIndex, final String pAlternateUrl)
	{
		// The trailing _ parameter carries the current time in milliseconds, so every request URL
		// differs.
		return "https://www.pochta.ru/tracking?p_p_id=trackingPortlet_WAR_portalportlet&p_p_lifecycle=2&p_p_state=normal&p_p_mode=view" +
				"&p_p_resource_id=getList&p_p_cacheability=cacheLevelPage&p_p_col_id=column-1&p_p_col_count=1&barcodeList=" +
				TrackingNumbers.getTrackingId(pDelivery, pIndex, true, false) + "&postmanAllowed=true&_=" + System.currentTimeMillis();
	}

	@Override
	public HashMap<String, String> getHeaders(String pAlternateUrl, Delivery pDelivery, int pIndex)
	{
		return HeaderMapBuilder.build(1, "Accept", "application/json, text/javascript, */*; q=0.01");
	}

	@Override
	public void onResponse(final String pResponse, final Delivery pDelivery, final int pIndex, final ParseCallback<?, ?, ?> pParseCallback)
	{
		try {
			final JSONObject pJsonObject = new JSONObject(pResponse);
			final JSONArray pJsonArray = pJsonObject.optJSONArray("list");
			// A missing or empty list adds nothing. Only the first list element is read, even if
			// several are returned.
			if (pJsonArray != null && pJsonArray.length() >= 1) {
				final JSONObject pTrackingItem = pJsonArray.getJSONObject(0).getJSONObject("trackingItem");
				// Stored details are loaded once and handed to every addOrMergeDetail call below,
				// so each new value is merged against what already exists.
				List<DeliveryDetail> pDetails = DeliveryDetailStore.load(pDelivery.getId(), pIndex, false);
				// Service
				String pDetailValue = JsonUtils.getString(pTrackingItem, "mailType");
				// A detail is only written when its value is non-empty; an empty field never
				// reaches addOrMergeDetail.
				if (StringUtils.isNotEmpty(pDetailValue)) {
					DeliveryDetail pDeliveryDetail = DeliveryDetailStore.create(pDelivery.getId(), pIndex, R.string.Service, pDetailValue);
					addOrMergeDetail(pDeliveryDetail, pDelivery, pDetails);
				}
				// Sender
				pDetailValue = joinJsonFields(pTrackingItem, "originCityName", "originCountryName", "sender");
				if (StringUtils.isNotEmpty(pDetailValue)) {
					DeliveryDetail pDeliveryDetail = DeliveryDetailStore.create(pDelivery.getId(), pIndex, R.string.Sender, pDetailValue);
					addOrMergeDetail(pDeliveryDetail, pDelivery, pDetails);
				}
				// Recipient
				pDetailValue = joinJsonFields(pTrackingItem, null, "destinationCountryName", "recipient");
				if (StringUtils.isNotEmpty(pDetailValue)) {
					DeliveryDetail pDeliveryDetail = DeliveryDetailStore.create(pDelivery.getId(), pIndex, R.string.Recipient, pDetailValue);
					addOrMergeDetail(pDeliveryDetail, pDelivery, pDetails);
				}
				// Statuses
				final JSONArray pJsonArrayStatuses = pTrackingItem.optJSONArray("trackingHistoryItemList");
				if (pJsonArrayStatuses != null) {
					String pLocation, pStatusState, pEventDateString;
					Date pEventDate;
					for (int i = 0; i < pJsonArrayStatuses.length(); i++) {
						final JSONObject pStatusEntry = pJsonArrayStatuses.getJSONObject(i);
						// getString throws when date or humanStatus is missing. The catch below
						// then logs and stops, and statuses added for earlier entries stay.
						pEventDateString = pStatusEntry.getString("date");
						pStatusState = pStatusEntry.getString("humanStatus");
						pLocation = joinJsonFields(pStatusEntry, "cityName", "countryName", null);
						// The pattern matches stamps such as 2021-03-05T14:07:30.
						pEventDate = DateParser.parse("y-M-d'T'H:m:s", pEventDateString);
						addStatusParams(pEventDate, pStatusState, pLocation, pDelivery.getId(), pIndex, false, true);
					}
				}
			}
		} catch (JSONException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}

	/**
	 * A null location or name key leaves that part out, but the country key is always read. The
	 * values go to formatFullAddress as name, location and country, with every other address part
	 * null.
	 */
	public final String joinJsonFields(JSONObject pJsonObject, String pLocationKeyOptional, String pCountryKey, String pNameKey)
	{
		String pLocation = pLocationKeyOptional == null ? null : JsonUtils.getString(pJsonObject, pLocationKeyOptional);
		String pCountry = JsonUtils.getString(pJsonObject, pCountryKey);
		String pName = pNameKey == null ? null : JsonUtils.getString(pJsonObject, pNameKey);
		return formatFullAddress(null, pName, null, null, null, pLocation, null, pCountry);
	}

	@Override
	public String getUrlDefault(Delivery pDelivery, int pIndex)
	{
		// Builds the browser tracking page with the tracking ID after '#', e.g. .../tracking#<id>.
		return TrackingUrlBuilder.build(pDelivery, pIndex, true, false, new StringBuilder("https://www.pochta.ru/tracking#"));
	}
}
