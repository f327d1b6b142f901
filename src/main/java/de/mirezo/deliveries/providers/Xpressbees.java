/*
 * Tracks shipments by POSTing to a shipment-details endpoint that needs a CSRF token.
 * executeRequest builds its own body: it first posts "shipmentid=<number>", reads csrf_cookie_name
 * from the Set-Cookie header, and, if a token is found, posts again with csrf_test_name added and
 * returns that second response. getHeaders sends the public tracking page as Referer and marks the
 * call as an XMLHttpRequest. onResponse walks the shipdetails array from last to first. For each
 * entry it normalises the date, time, description and location, with fallbacks to alternate field
 * names, then adds one status.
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

import java.io.IOException;
import java.util.HashMap;

import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.CookieJar;

import tasks.ParseCallback;

import org.apache.commons.lang3.StringUtils;

public class Xpressbees extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.Xpressbees;
	}

	@Override
	public int getAltId() {
		return R.string.ShortXpressbees;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerXpressbeesBackgroundColor;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.black;
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		if (pUrl.contains("xpressbees.com")) {
			// "trackid=" wins over "tracking_id=" when a URL carries both.
			if (pUrl.contains("trackid=")) {
				final String trackingNumber = extractUrlParam(pUrl, "trackid", false);
				pDelivery.set(Delivery.TRACKING_ID, trackingNumber);
			} else if (pUrl.contains("tracking_id=")) {
				final String trackingNumber = extractUrlParam(pUrl, "tracking_id", false);
				pDelivery.set(Delivery.TRACKING_ID, trackingNumber);
			}
		}
	}

	@Override
	public String getUrlDefault(final Delivery pDelivery, final int pDeliveryIndex) {
		// The builder completes a URL of the form ".../track?trackid=<number>&isawb=Yes";
		// getHeaders reuses it as the Referer.
		return TrackingUrlBuilder.build(pDelivery, pDeliveryIndex, true, false,
				new StringBuilder("https://www.xpressbees.com/track?trackid="), "&isawb=Yes");
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pDeliveryIndex, final String pStartText) {
		return "https://www.xpressbees.com/shipment-details";
	}

	@Override
	public HashMap<String, String> getHeaders(final String pUrl, final Delivery pDelivery, final int pDeliveryIndex) {
		final HashMap<String, String> headers = new HashMap<>(2);
		headers.put("Referer", getUrlDefault(pDelivery, pDeliveryIndex));
		headers.put("X-Requested-With", "XMLHttpRequest");
		return headers;
	}

	@Override
	public void onResponse(final String pHtml, final Delivery pDelivery, final int pDeliveryIndex, final ParseCallback<?, ?, ?> pCallback) {
		JSONArray jsonArray;
		try {
			final JSONObject json = new JSONObject(pHtml);

			// A reply without shipdetails ends quietly; a body that is not JSON is logged below.
			jsonArray = json.optJSONArray("shipdetails");
			if (jsonArray == null) {
				return;
			}

			// Walking backwards adds statuses in reverse array order.
			for (int i = jsonArray.length() - 1; i >= 0; i--) {
				final JSONObject trackingItem = jsonArray.getJSONObject(i);
				// After normalising and cleaning, text like "A, B" keeps only the trimmed part
				// after the first comma, "B".
				String date = TextUtils.clean(DateParser.normalizeDate(JsonUtils.getString(trackingItem, "ShortDate")));
				if (StringUtils.contains(date, ",")) {
					date = StringUtils.trim(StringUtils.substringAfter(date, ","));
				}
				String time = TextUtils.clean(JsonUtils.getString(trackingItem, "Time"));
				String status = TextUtils.clean(JsonUtils.getString(trackingItem, "Description"));
				// Location comes from City and State only; postcode and country are passed as
				// null.
				final String location = formatPostCodeCityStateCountry(null, TextUtils.clean(JsonUtils.getString(trackingItem, "City")),
						TextUtils.clean(JsonUtils.getString(trackingItem, "State")), null);

				// Start of fallback
				if (StringUtils.isEmpty(date)) {
					// The lowercase or underscored field names are read only when the primary
					// field produced an empty value.
					date = TextUtils.clean(JsonUtils.getString(trackingItem, "process_date"));
				}

				if (StringUtils.isEmpty(time)) {
					time = TextUtils.clean(JsonUtils.getString(trackingItem, "process_time"));
				}

				if (StringUtils.isEmpty(status)) {
					status = TextUtils.clean(JsonUtils.getString(trackingItem, "description"));
				}
				// End of fallback

				if (StringUtils.isEmpty(time)) {
					time = "00:00";
				}

				// Removes every case-insensitive occurrence of the location from the status. With
				// location "L", "Reached L" becomes "Reached ", which is trimmed to "Reached"
				// below.
				if (!StringUtils.isEmpty(status) && !StringUtils.isEmpty(location)) {
					status = StringUtils.replaceIgnoreCase(status, location, "");
				}
				status = StringUtils.trim(status);
				// A trailing comma cuts the status at its first comma, so "a, b," becomes "a", not
				// "a, b".
				if (StringUtils.endsWith(status, ",")) {
					status = StringUtils.trim(StringUtils.substringBefore(status, ","));
				}

				// Date and time are joined with a space and parsed with "d MMM yyyy hh.mm a", so
				// the time is expected as a 12-hour "hh.mm" value with an AM/PM marker.
				addStatusParams(DateParser.parse("d MMM yyyy hh.mm a", date + " " + time), status, location,
						pDelivery.getId(), pDeliveryIndex, false, true);
			}
		} catch (JSONException e) {
			// Logged under the provider name plus "_details" to tell these failures apart.
			Logger.get(Deliveries.getContext()).error(getName() + "_details", "JSONException", e);
		}
	}

	@Override
	public Response executeRequest(final String pUrl, final RequestBody pRequest, final String pCaptchaUrl, final boolean pAddEncoding,
			final HashMap<String, String> pHeaders, final Object pJsonHandler,
			final CookieJar pRequestContext, final Delivery pDelivery, final int pDeliveryIndex,
			final ParseCallback<?, ?, ?> pParseCallback) throws IOException {
		// Fetch the CSRF token
		final String trackingNumber = TrackingNumbers.getTrackingId(pDelivery, pDeliveryIndex, true, false);
		final String body = "shipmentid=" + trackingNumber;
		// The first call has no token and exists only to obtain the csrf cookie; the JSON handler
		// is passed as null.
		final Response response = super.executeRequest(pUrl,
				RequestBody.create(body, HttpDefaults.FORM),
				pCaptchaUrl, pAddEncoding, pHeaders, null, pRequestContext, pDelivery, pDeliveryIndex, pParseCallback);

		final String cookieValues = response.header("set-cookie");
		// substringBetween returns null when the header or cookie name is absent. In that case, or
		// with an empty token, the first response is returned as is.
		final String csrfToken = StringUtils.substringBetween(cookieValues, "csrf_cookie_name=", ";");
		if (StringUtils.isEmpty(csrfToken)) {
			return response;
		} else {
			// The token is URL-encoded before it goes into the form. The second call reuses
			// pRequestContext, so cookies set by the first reply travel with it.
			final String newBody = new StringBuilder("shipmentid=").append(trackingNumber).append("&csrf_test_name=").append(TextUtils.encode(csrfToken)).toString();
			return super.executeRequest(pUrl,
					RequestBody.create(newBody, HttpDefaults.FORM),
					pCaptchaUrl, pAddEncoding, pHeaders, null, pRequestContext, pDelivery, pDeliveryIndex, pParseCallback);
		}
	}
}
