/*
 * Reads a JSON tracking API, stores its service, source and destination as details, and then adds
 * each tracking item as a status. getUrl and getUrlDefault both pick Arabic when the UI language
 * is Arabic and English otherwise: getUrl for the API call, getUrlDefault for the public tracking
 * page. onUrlDetected takes the tracking ID from the tid parameter of a matching page URL.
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

import java.util.List;

import language.LanguageChecker;

import storage.DeliveryDetailStore;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import builders.TrackingUrlBuilder;

import org.apache.commons.lang3.StringUtils;

import tasks.ParseCallback;

import helpers.DateParser;

public class PostSA extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId()
	{
		return R.string.DisplayPostSA;
	}

	@Override
	public int getId()
	{
		return R.string.PostSA;
	}

	@Override
	public int getTextColorId()
	{
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerPostSaBackgroundColor;
	}

	@Override
	public boolean isAcs()
	{
		return true;
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pIndex, final String pAlternateUrl)
	{
		String pLanguage = LanguageChecker.isLanguage("ar") ? "ar" : "en";
		return "https://sp.com.sa/umbraco/api/tools/trackshipment?shipmentCode=" + TrackingNumbers.getTrackingId(pDelivery, pIndex, true, false) + "&language=" + pLanguage;
	}

	@Override
	public void onResponse(final String pResponse, final Delivery pDelivery, final int pIndex, final ParseCallback<?, ?, ?> pParseCallback)
	{
		try {
			JSONObject pJsonObject = new JSONObject(pResponse);
			// Stored details are loaded once and shared by the three addOrMergeDetail calls below.
			List<DeliveryDetail> pDetails = DeliveryDetailStore.load(pDelivery.getId(), pIndex, false);
			// Service
			String pDetailValue = JsonUtils.getString(pJsonObject, "ServiceType");
			// None of the three details is checked for emptiness, so an empty or missing field is
			// still created and merged.
			DeliveryDetail pDeliveryDetail = DeliveryDetailStore.create(pDelivery.getId(), pIndex, R.string.Service, pDetailValue);
			addOrMergeDetail(pDeliveryDetail, pDelivery, pDetails);
			// Sender
			pDetailValue = JsonUtils.getString(pJsonObject, "Source");
			pDeliveryDetail = DeliveryDetailStore.create(pDelivery.getId(), pIndex, R.string.Sender, pDetailValue);
			addOrMergeDetail(pDeliveryDetail, pDelivery, pDetails);
			// Recipient
			pDetailValue = JsonUtils.getString(pJsonObject, "Destination");
			pDeliveryDetail = DeliveryDetailStore.create(pDelivery.getId(), pIndex, R.string.Recipient, pDetailValue);
			addOrMergeDetail(pDeliveryDetail, pDelivery, pDetails);
			// Statuses
			final JSONArray pJsonArray = pJsonObject.optJSONArray("TrackingInfoItemList");
			// Without a status list, the details above are still kept; only status parsing is
			// skipped.
			if (pJsonArray == null) {
				return;
			}
			String pEventDateString, pEventDescription, pOffice;
			for (int i = 0; i < pJsonArray.length(); i++) {
				final JSONObject pStatusEntry = pJsonArray.getJSONObject(i);
				// Each field goes through StringUtils.trim before parsing and display.
				pEventDateString = StringUtils.trim(JsonUtils.getString(pStatusEntry, "EventDateTime"));
				pEventDescription = StringUtils.trim(JsonUtils.getString(pStatusEntry, "EventDescription"));
				pOffice = StringUtils.trim(JsonUtils.getString(pStatusEntry, "Office"));
				// Dates such as 2021-03-05T14:07:30 match the pattern, and the office becomes the
				// status location.
				addStatusParams(DateParser.parse("y-M-d'T'H:m:s", pEventDateString), pEventDescription, pOffice, pDelivery.getId(), pIndex, false, true);
			}
		} catch (JSONException e) {
			// A malformed body is logged here, and statuses added before the failure stay.
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl)
	{
		// Both conditions must hold; any other URL leaves the delivery unchanged.
		if (pUrl.contains("sp.com.sa") && pUrl.contains("tid=")) {
			String pTrackingId = extractUrlParam(pUrl, "tid", false);
			pDelivery.set(Delivery.TRACKING_ID, pTrackingId);
		}
	}

	@Override
	public String getUrlDefault(Delivery pDelivery, int pIndex)
	{
		String pLanguage = LanguageChecker.isLanguage("ar") ? "ar" : "en";
		return TrackingUrlBuilder.build(pDelivery, pIndex, true, false, new StringBuilder("https://www.sp.com.sa/" + pLanguage + "/tracktrace/?tid="));
	}
}
