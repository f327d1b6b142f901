/*
 * Tracks shipments by posting a JSON object with the tracking number to a fixed endpoint. The
 * reply, a JSON array of events, is turned into statuses with time, event text and location.
 * supportsHistory returns false, and getUrlDefault points to the service's start page without the
 * number.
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

import java.util.Date;

import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;

import tasks.ParseCallback;

public class PostPH extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostPH;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostPH;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerPostPhTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aAdditional) {
		return "https://tracking.phlpost.gov.ph/Home/GetTrackingEventsJson";
	}

	@Override
	public RequestBody getRequestBody(final Delivery aDelivery, final int aIndex, final String aUrl) {
		// Builds a single-field JSON object holding the tracking number by string concatenation.
		String requestBody = "{\"TrackingNumber\":\"" + TrackingNumbers.getTrackingId(aDelivery, aIndex, true, false) + "\"}";
		return RequestBody.create(requestBody, HttpDefaults.JSON);
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

	@Override
	public void onResponse(final String aResult, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aCallback) {
		try {
			final JSONArray jsonArray = new JSONArray(aResult);
			// Walked from last to first, so events reach addStatusParams in the reverse of the
			// reply's order.
			for (int i = jsonArray.length() - 1; i >= 0; i--) {
				final JSONObject jsonObject = jsonArray.getJSONObject(i);
				// Date and location may carry HTML markup, which is stripped before parsing and
				// storing.
				final String date = TextUtils.stripHtml(JsonUtils.getString(jsonObject, "StatusDateStrings"), true);
				final String status = TextUtils.clean(JsonUtils.getString(jsonObject, "Event"));
				final String location = TextUtils.stripHtml(JsonUtils.getString(jsonObject, "Location"), true);

				// Month comes first and the hour is on a twelve-hour clock with an AM/PM marker.
				final Date time = DateParser.parse("M/d/y h:m:s a", date);

				addStatusParams(time, status, location, aDelivery.getId(), aIndex, false, true);
			}
		} catch (final JSONException e) {
			Logger.get(Deliveries.getAppContext()).error(getName(), "JSONException", e);
		}
	}

	@Override
	public String getUrlDefault(final Delivery aDelivery, final int aIndex) {
		return "https://tracking.phlpost.gov.ph";
	}

}
