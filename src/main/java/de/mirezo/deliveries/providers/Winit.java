/*
 * Tracks shipments by POSTing the tracking number as the form field trackingNoString to a JSON
 * endpoint. Before that, fetchBody loads the human-facing result page through fetchCached with the
 * same cookie jar, then delegates to the normal fetch. onResponse walks data.all[] and each
 * entry's trace[], adding one status per trace entry directly via addStatusParams. The result
 * page's language follows the device: "zh-cn" when the language is Chinese, "en-us" otherwise.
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
import java.util.HashMap;

import language.LanguageChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

public class Winit extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.WINIT;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerWinitBackgroundColor;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		if (pUrl.contains("track.winit.com.cn")) {
			// "trackingNo/" and "trackingNoString/" do not overlap, so the order of checks only
			// matters for a URL holding both. Each value runs from its marker up to the next "/".
			if (pUrl.contains("trackingNo/")) {
				final String trackingNumber = extractDecoded(pUrl, "trackingNo/", "/", false);
				pDelivery.set(Delivery.TRACKING_ID, trackingNumber);
			} else if (pUrl.contains("trackingNoString/")) {
				final String trackingNumber = extractDecoded(pUrl, "trackingNoString/", "/", false);
				pDelivery.set(Delivery.TRACKING_ID, trackingNumber);
			}
		}
	}

	@Override
	public String getUrlDefault(final Delivery pDelivery, final int pDeliveryIndex) {
		// The builder completes a prefix such as ".../result/l/en-us/trackingNoString/" for this
		// delivery. fetchBody also requests this URL before the data call.
		return TrackingUrlBuilder.build(pDelivery, pDeliveryIndex, true, false,
				new StringBuilder("http://track.winit.com.cn/tracking/Index/result/l/").append(LanguageChecker.isLanguage("zh") ? "zh-cn" : "en-us").append("/trackingNoString/"));
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pDeliveryIndex, final String pStartText) {
		return "http://track.winit.com.cn/tracking/Index/getTracking";
	}

	@Override
	public HashMap<String, String> getHeaders(final String pUrl, final Delivery pDelivery, final int pDeliveryIndex) {
		final HashMap<String, String> headers = new HashMap<String, String>(2);
		// These headers ask for JSON the way a browser script would, and request an uncompressed
		// response body.
		headers.put("Accept", "application/json, text/javascript, */*; q=0.01");
		headers.put("Accept-Encoding", "identity");
		return headers;
	}

	@Override
	public RequestBody getRequestBody(final Delivery pDelivery, final int pDeliveryIndex, final String pStartText) {
		return RequestBody.create(TrackingUrlBuilder.build(pDelivery, pDeliveryIndex, true, false,
				new StringBuilder("trackingNoString=")), HttpDefaults.FORM);
	}

	@Override
	public void onResponse(final String html, final Delivery delivery, final int offset, final ParseCallback<?, ?, ?> parseCallback) {
		try {
			JSONObject jsonObject = new JSONObject(html);
			// getJSONObject and getJSONArray throw when a key is missing. In that case the error
			// is logged, and statuses already passed to addStatusParams stay added, since nothing
			// is batched here.
			jsonObject = jsonObject.getJSONObject("data");
			final JSONArray trackingArray = jsonObject.getJSONArray("all");

			for (int i = 0; i < trackingArray.length(); i++) {
				JSONObject trackingObject = trackingArray.getJSONObject(i);
				final JSONArray history = trackingObject.getJSONArray("trace");
				for (int j = 0; j < history.length(); j++) {
					final JSONObject statusObject = history.getJSONObject(j);
					final String timestamp = statusObject.getString("date");
					final String location = JsonUtils.getString(statusObject, "location");
					final String action = JsonUtils.getString(statusObject, "eventDescription");
					// The single-letter pattern accepts one- or two-digit month, day, hour and
					// minute fields.
					final Date date = DateParser.parse("y-M-d H:m", timestamp);
					addStatusParams(date, action, location, delivery.getId(), offset, false, true);
				}
			}
		} catch (JSONException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}

	@Override
	public String fetchBody(String pUrl, RequestBody pRequest, String pMethod, String pStartText, boolean pAddEncoding,
	                        HashMap<String, String> pHeaders, CookieJar pRequestContext,
	                        Delivery pDelivery, int pOffset, ParseCallback<?, ?, ?> pParseCallback) {
		// Load the tracking page first, then the actual tracking data
		final String defaultUrl = getUrlDefault(pDelivery, pOffset);
		// The return value of fetchCached is discarded. Only its effect on the shared
		// pRequestContext carries into the data request below.
		fetchCached(defaultUrl, null, pStartText, false, null, false, pDelivery, pOffset, pRequestContext);
		// The actual tracking POST, with the caller's URL, body and headers unchanged.
		return super.fetchBody(pUrl, pRequest, pMethod, pStartText, pAddEncoding, pHeaders, pRequestContext,
				pDelivery, pOffset, pParseCallback);
	}
}
