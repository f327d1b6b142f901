/*
 * Tracks shipments through a JSONP endpoint. It recognises the site's tracking links, builds a
 * browser page URL, and fetches the history by POSTing a form whose carrier field is "wedo". The
 * endpoint URL is fixed and the tracking number travels only in the body from getRequestBody.
 * onResponse strips the "jQuery(" … ");" wrapper, turns each entry of data.o into a Status, and
 * hands the whole list to addStatuses in one call. The two UPU subclasses reuse this endpoint and
 * parsing but swap the carrier value.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.network.HttpDefaults;

import json.JsonUtils;

import java.util.ArrayList;
import java.util.Date;

import storage.StatusFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import org.apache.commons.lang3.StringUtils;

public class WedoExp extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.WedoExp;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerWedoExpBackgroundColor;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		// Only links on this domain are examined; "tracknum=" is tested before "nums=", so a URL
		// carrying both yields the tracknum value.
		if (pUrl.contains("wedoexpress.com")) {
			if (pUrl.contains("tracknum=")) {
				final String trackingNumber = extractUrlParam(pUrl, "tracknum", false);
				pDelivery.set(Delivery.TRACKING_ID, trackingNumber);
			} else if (pUrl.contains("nums=")) {
				final String trackingNumber = extractUrlParam(pUrl, "nums", false);
				pDelivery.set(Delivery.TRACKING_ID, trackingNumber);
			}
		}
	}

	@Override
	public String getUrlDefault(final Delivery pDelivery, final int pDeliveryIndex) {
		return TrackingUrlBuilder.build(pDelivery, pDeliveryIndex, true, false,
				new StringBuilder("http://www.wedoexpress.com/en/track/s-rest.html?carrier=wedo&nums="));
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pDeliveryIndex, final String pStartText) {
		// The callback name "jQuery" in this query must match the prefix that onResponse strips,
		// or the JSON body will not be found.
		return "http://www.wedoexpress.com/en/json.php?mod=track&act=track&callback=jQuery";
	}

	@Override
	public RequestBody getRequestBody(final Delivery pDelivery, final int pDeliveryIndex, final String pStartText) {
		return RequestBody.create(TrackingUrlBuilder.build(pDelivery, pDeliveryIndex, true, false,
				new StringBuilder("carrier=wedo&nums=")), HttpDefaults.FORM);
	}

	@Override
	public void onResponse(final String pHtml, final Delivery pDelivery, final int pDeliveryIndex, final ParseCallback<?, ?, ?> pCallback) {
		final ArrayList<Status> result = new ArrayList<Status>();

		// The response is JSONP: strip the callback wrapper
		String body = StringUtils.substringAfter(pHtml, "jQuery(");
		// For "jQuery({…});" this leaves "{…}". If the prefix is absent, substringAfter gives "",
		// the JSONObject constructor throws, and only an empty list reaches addStatuses.
		body = StringUtils.substringBefore(body, ");");

		try {
			JSONObject jsonObject = new JSONObject(body);
			jsonObject = jsonObject.optJSONObject("data");
			if (jsonObject == null) {
				// Returning here skips addStatuses entirely, unlike the exception path, which
				// still adds whatever was collected.
				return;
			}

			final JSONArray history = jsonObject.optJSONArray("o");

			if (history != null) {
				for (int i = 0; i < history.length(); i++) {
					final JSONObject statusObject = history.getJSONObject(i);
					// The place is read leniently through JsonUtils. The details and date use
					// getString, which throws when missing, ending the loop; entries already in
					// result are still added below.
					final String location = JsonUtils.getString(statusObject, "place");
					final String action = statusObject.getString("details");
					final Date date = DateParser.parse("yyyy-MM-dd HH:mm", statusObject.getString("date"));
					result.add(StatusFactory.create(pDelivery.getId(), date, action, location, pDeliveryIndex));
				}
			}
		} catch (final JSONException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}

		// Runs after both normal parsing and a caught JSONException.
		addStatuses(result, true, false, true);
	}

	@Override
	public int getAltId() {
		return R.string.ShortWedoExp;
	}
}
