package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import b0.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import e.JsonUtils;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.DateParser;
import rc.TextUtils;

import xd.HttpRequest;
import xd.RequestContext;

import yc.ParseCallback;

/**
 * Combines the Qxpress info and history JSON endpoints.
 */
public class Qxpress extends Provider
{

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.Qxpress;
	}

	@Override
	public int getShortNameId()
	{
		return android.R.color.white;
	}

	@Override
	public int getDescriptionId()
	{
		return R.color.providerQxpressTextColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String settings)
	{
		return vc.DeliveryUrlBuilderWithSuffix.build(delivery, position, true, false, new StringBuilder("http://www.qxpress.asia/front/web_service.php?method=Tracking_Info&tracking_no="), "&flag=json");
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int position)
	{
		return vc.TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("http://www.qxpress.asia/eng/html/customer_tracking_view.html?value="));
	}

	@Override
	public String fetchBody(final String url, final HttpRequest urlDetailsRequestBody, final String cookie, final String referer, final boolean javaScriptEnabled,
							final HashMap<String, String> customHeaders, final RequestContext requestContext, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		// The info body comes first, then "|DIVIDER|", then the history body. onResponse depends
		// on this order.
		return super.fetchBody(url, urlDetailsRequestBody, cookie, referer, javaScriptEnabled, customHeaders, requestContext, delivery, position, parseCallback)
				+ "|DIVIDER|"
				+ super.fetchBody(vc.DeliveryUrlBuilderWithSuffix.build(delivery, position, true, false, new StringBuilder().append("http://www.qxpress.asia/front/web_service.php?method=Tracking_Info_History&tracking_no="), "&flag=json"), urlDetailsRequestBody, cookie, referer, javaScriptEnabled, customHeaders, requestContext, delivery, position, parseCallback);
	}

	@Override
	public void onResponse(final String jsonString, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		// The two parts are parsed in separate try blocks, so a bad info part still lets the
		// history be read.
		try
		{
			final JSONObject jsonBaseObject = new JSONObject(pe.StringUtils.substringBefore(jsonString, "|DIVIDER|"));
			// getJSONObject throws if either nested object is missing, and that is logged as
			// JSONException.
			final JSONObject jsonObject = jsonBaseObject.getJSONObject("ResultObject").getJSONObject("QxpressTrackingInfo");
			final String recipient = JsonUtils.optString(jsonObject, "Recipient");
			if (pe.StringUtils.isNotEmpty(recipient))
			{
				addDetail(R.string.Recipient, recipient, delivery, position);
			}
		}
		catch (final JSONException e)
		{
			Logger.get(Deliveries.getContext()).log(getName() + "1", "JSONException", e);
		}

		try
		{
			final JSONObject jsonBase2Object = new JSONObject(pe.StringUtils.substringAfter(jsonString, "|DIVIDER|"));
			final JSONArray scanJsonArray = jsonBase2Object.getJSONObject("ResultObject").getJSONArray("QxpressTrackingHistory");
			JSONObject scanJsonObject;
			String dateString;
			String status;
			String location;
			Date date;

			for (int i = 0; i < scanJsonArray.length(); i++)
			{
				scanJsonObject = scanJsonArray.getJSONObject(i);
				// Date and Activity are required. A scan missing either aborts the rest of the
				// history, although earlier scans are already added.
				dateString = scanJsonObject.getString("Date");
				location = JsonUtils.optString(scanJsonObject, "Office");
				final String tracking1 = scanJsonObject.getString("Activity");
				final String tracking2 = JsonUtils.optString(scanJsonObject, "Remark");
				// The remark, if present, appears in brackets after the activity.
				status = TextUtils.joinWithBrackets(tracking1, tracking2, " (", ")");

				date = DateParser.parse("yyyy-MM-dd HH:mm:ss", dateString);
				addStatusParams(date, status, location, delivery.getId(), position, false, true);
			}
		}
		catch (final JSONException e)
		{
			Logger.get(Deliveries.getContext()).log(getName() + "2", "JSONException", e);
		}
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url)
	{
		if (url.contains("qxpress.asia"))
		{
			// The txt_search_songjang parameter is checked before value, so it wins when a URL
			// carries both.
			if (url.contains("txt_search_songjang="))
			{
				final String trackingId = buildParamString(url, "txt_search_songjang", false);
				delivery.setValue(Delivery.TRACKING_ID, trackingId);
			}
			else if (url.contains("value="))
			{
				final String trackingId = buildParamString(url, "value", false);
				delivery.setValue(Delivery.TRACKING_ID, trackingId);
			}
		}
	}
}
