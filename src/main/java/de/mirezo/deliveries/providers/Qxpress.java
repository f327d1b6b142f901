/*
 * Fetches Qxpress tracking data from two JSON web service methods, Tracking_Info and
 * Tracking_Info_History, and turns it into a recipient detail and status entries. fetchBody calls
 * both and joins the bodies around "|DIVIDER|". onResponse parses the part before the marker for
 * the recipient and the part after it for history rows. onUrlDetected takes a tracking number from
 * either of two known link formats.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import json.JsonUtils;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import org.apache.commons.lang3.StringUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

public class Qxpress extends Provider
{

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.Qxpress;
	}

	@Override
	public int getBackgroundColorId()
	{
		return android.R.color.white;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerQxpressTextColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String settings)
	{
		// The "&flag=json" suffix comes after the tracking number, so the service answers in JSON;
		// getUrlDefault uses a different, human-readable page.
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("http://www.qxpress.asia/front/web_service.php?method=Tracking_Info&tracking_no="), "&flag=json");
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int position)
	{
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("http://www.qxpress.asia/eng/html/customer_tracking_view.html?value="));
	}

	@Override
	public String fetchBody(final String url, final RequestBody urlDetailsRequestBody, final String cookie, final String referer, final boolean javaScriptEnabled,
							final HashMap<String, String> customHeaders, final CookieJar requestContext, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		// Both calls reuse the same request body, headers and cookie context; only the method name
		// in the URL differs. The info body has to come first, because onResponse reads the
		// recipient from the part before the divider.
		return super.fetchBody(url, urlDetailsRequestBody, cookie, referer, javaScriptEnabled, customHeaders, requestContext, delivery, position, parseCallback)
				+ "|DIVIDER|"
				+ super.fetchBody(TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder().append("http://www.qxpress.asia/front/web_service.php?method=Tracking_Info_History&tracking_no="), "&flag=json"), urlDetailsRequestBody, cookie, referer, javaScriptEnabled, customHeaders, requestContext, delivery, position, parseCallback);
	}

	@Override
	public void onResponse(final String jsonString, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		try
		{
			final JSONObject jsonBaseObject = new JSONObject(StringUtils.substringBefore(jsonString, "|DIVIDER|"));
			// getJSONObject throws when either level is missing, so a reply without tracking info
			// skips the recipient and only logs the error.
			final JSONObject jsonObject = jsonBaseObject.getJSONObject("ResultObject").getJSONObject("QxpressTrackingInfo");
			final String recipient = JsonUtils.getString(jsonObject, "Recipient");
			// An empty recipient adds no detail row.
			if (StringUtils.isNotEmpty(recipient))
			{
				addDetail(R.string.Recipient, recipient, delivery, position);
			}
		}
		catch (final JSONException e)
		{
			// The suffixes "1" and "2" in the log tag tell which half of the response failed.
			Logger.get(Deliveries.getContext()).error(getName() + "1", "JSONException", e);
		}

		try
		{
			final JSONObject jsonBase2Object = new JSONObject(StringUtils.substringAfter(jsonString, "|DIVIDER|"));
			// A missing history array throws here, so no statuses are added for this response.
			final JSONArray scanJsonArray = jsonBase2Object.getJSONObject("ResultObject").getJSONArray("QxpressTrackingHistory");
			JSONObject scanJsonObject;
			String dateString;
			String status;
			String location;
			Date date;

			for (int i = 0; i < scanJsonArray.length(); i++)
			{
				scanJsonObject = scanJsonArray.getJSONObject(i);
				// Date and Activity are read with getString, which throws when the key is missing;
				// that ends the loop, while the statuses already added stay in place.
				dateString = scanJsonObject.getString("Date");
				location = JsonUtils.getString(scanJsonObject, "Office");
				final String tracking1 = scanJsonObject.getString("Activity");
				final String tracking2 = JsonUtils.getString(scanJsonObject, "Remark");
				// Activity comes first and Remark is joined to it with " (" and ")" as wrappers,
				// matching the other providers' format.
				status = TextUtils.joinWrapped(tracking1, tracking2, " (", ")");

				date = DateParser.parse("yyyy-MM-dd HH:mm:ss", dateString);
				addStatusParams(date, status, location, delivery.getId(), position, false, true);
			}
		}
		catch (final JSONException e)
		{
			Logger.get(Deliveries.getContext()).error(getName() + "2", "JSONException", e);
		}
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url)
	{
		if (url.contains("qxpress.asia"))
		{
			// txt_search_songjang is checked first; the value parameter is only used when that
			// name is absent.
			if (url.contains("txt_search_songjang="))
			{
				final String trackingId = extractUrlParam(url, "txt_search_songjang", false);
				delivery.set(Delivery.TRACKING_ID, trackingId);
			}
			else if (url.contains("value="))
			{
				final String trackingId = extractUrlParam(url, "value", false);
				delivery.set(Delivery.TRACKING_ID, trackingId);
			}
		}
	}
}
