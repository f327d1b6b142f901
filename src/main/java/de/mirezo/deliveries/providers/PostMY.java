/*
 * Queries the Pos Malaysia mobile SOAP service. The request is a SOAP envelope with the tracking
 * number inside the cnno element, sent with a SOAPAction header, a ksoap2 user agent and 30-second
 * timeouts. The reply holds a JSON array inside the GetTrackNTraceWebApiResult element. Each entry
 * becomes a status, read from the last element back to the first.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;

import builders.TrackingUrlBuilder;
import builders.HeaderMapBuilder;

import okhttp3.RequestBody;

import tasks.ParseCallback;

public class PostMY extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostMY;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostMY;
	}

	@Override
	public int getAltId() {
		return R.string.ShortPostMY;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPosMyBackgroundColor;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getConnectTimeout() {
		// Both timeouts are 30000 milliseconds, that is 30 seconds.
		return 30000;
	}

	@Override
	public int getReadTimeout() {
		return 30000;
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

	@Override
	public String getUrl(final Delivery delivery, final int extraType, final String lastUrl) {
		return "https://mobile-app.pos.com.my/API/POSApiService.svc";
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int extraType) {
		return "https://www.pos.com.my";
	}

	@Override
	public HashMap<String, String> getHeaders(final String url, final Delivery delivery, final int extraType) {
		// The SOAPAction value names the GetTrackNTraceWebApi operation that the envelope body
		// calls.
		return HeaderMapBuilder.build(1, "SOAPAction", "http://tempuri.org/IPOSApiService/GetTrackNTraceWebApi");
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int extraType, final String lastUrl) {
		// The tracking number is placed between the opening and closing cnno tags, and the body is
		// sent as XML.
		return RequestBody.create(TrackingUrlBuilder.build(delivery, extraType, false, false,
				new StringBuilder("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header /><v:Body><GetTrackNTraceWebApi xmlns=\"http://tempuri.org/\" id=\"o0\" c:root=\"1\"><cnno i:type=\"d:string\">"),
				"</cnno><cultureCode i:type=\"d:string\">En</cultureCode></GetTrackNTraceWebApi></v:Body></v:Envelope>"), HttpDefaults.XML);
	}

	@Override
	public String getUserAgent() {
		return "ksoap2-android/2.6.0+";
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int extraType, final ParseCallback<?, ?, ?> callback) {
		// The JSON array is embedded as text inside the SOAP result element, so it is cut out by
		// its tags before it is parsed.
		final String json = StringUtils.substringBetween(response, "<GetTrackNTraceWebApiResult>", "</GetTrackNTraceWebApiResult>");
		try {
			final JSONArray jsonArray = new JSONArray(json);
			// Entries are added in reverse array order, from the last index down to 0.
			for (int i = jsonArray.length() - 1; i >= 0; --i) {
				final JSONObject jsonObject = jsonArray.getJSONObject(i);
				final String dateString = JsonUtils.getString(jsonObject, "date");
				Date date = null;
				if (StringUtils.isEmpty(dateString)) {
					date = null;
				} else {
					// More than one colon means the time has seconds: "02:15:30 PM" has two and
					// picks the patterns with seconds, while "02:15 PM" has one.
					final boolean withSeconds = StringUtils.countMatches(dateString, ':') > 1;
					// There are three patterns, tried in order: 12-hour with a space before AM/PM,
					// then 24-hour, then 12-hour with no space.
					date = DateParser.parse(withSeconds ? "dd MMM yyyy, hh:mm:ss a" : "dd MMM yyyy, hh:mm a", dateString);
					if (date == null) {
						date = DateParser.parse(withSeconds ? "dd MMM yyyy, HH:mm:ss" : "dd MMM yyyy, HH:mm", dateString);
						if (date == null) {
							date = DateParser.parse(withSeconds ? "dd MMM yyyy, h:mm:ssa" : "dd MMM yyyy, h:mma", dateString);
						}
					}
				}
				// The date stays null when the field is empty or no pattern matches. The process
				// text is the second argument and the office is the third.
				addStatusParams(date, JsonUtils.getString(jsonObject, "process"), JsonUtils.getString(jsonObject, "office"), delivery.getId(), extraType, false, true);
			}
		} catch (final JSONException jex) {
			// A JSON error is logged, and statuses added before it stay in place.
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", jex);
		}
	}

}
