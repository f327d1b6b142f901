package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import b0.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import e.JsonUtils;

import java.util.Date;

import oc.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.DateParser;
import rc.TextUtils;

import xd.d0_2;

import yc.ParseCallback;

/**
 * Tracks items through the PHLPost JSON endpoint with a POST carrying the number in a JSON body.
 */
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
	public int getDescriptionId() {
		return R.color.providerPostPhTextColor;
	}

	@Override
	public int getShortNameId() {
		return android.R.color.white;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aAdditional) {
		return "https://tracking.phlpost.gov.ph/Home/GetTrackingEventsJson";
	}

	@Override
	public d0_2 getRequestBody(final Delivery aDelivery, final int aIndex, final String aUrl) {
		// The number is inserted without escaping, so a quote in it would break the JSON.
		String requestBody = "{\"TrackingNumber\":\"" + TrackingNumbers.getTrackingNumber(aDelivery, aIndex, true, false) + "\"}";
		return d0_2.c(requestBody, HttpDefaults.MEDIA_TYPE_JSON);
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

	@Override
	public void onResponse(final String aResult, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aCallback) {
		try {
			// The response is a bare JSON array, and it is walked from the last entry to the
			// first.
			final JSONArray jsonArray = new JSONArray(aResult);
			for (int i = jsonArray.length() - 1; i >= 0; i--) {
				final JSONObject jsonObject = jsonArray.getJSONObject(i);
				final String date = TextUtils.cleanText(JsonUtils.optString(jsonObject, "StatusDateStrings"), true);
				final String status = TextUtils.cleanHtml(JsonUtils.optString(jsonObject, "Event"));
				final String location = TextUtils.cleanText(JsonUtils.optString(jsonObject, "Location"), true);

				// Expects US-style dates with a 12-hour clock and AM/PM, e.g. "5/7/2023 9:05:00
				// PM".
				final Date time = DateParser.parse("M/d/y h:m:s a", date);

				addStatusParams(time, status, location, aDelivery.getDeliveryId(), aIndex, false, true);
			}
		} catch (final JSONException e) {
			Logger.getInstance(Deliveries.getAppContext()).logException(getName(), "JSONException", e);
		}
	}

	@Override
	public String getUrlDefault(final Delivery aDelivery, final int aIndex) {
		return "https://tracking.phlpost.gov.ph";
	}

}
