/*
 * Posts a form with method getTrackingItem and the tracking number to a connector endpoint, then
 * parses the JSON object reply into three statuses. The first two are planned pickup and planned
 * delivery, each at its epoch-seconds time, with the human-readable text filled into a resource
 * string. The third is the main status text, stamped with the current time. Links from either of
 * two domains that carry trackingNo set the tracking id. A missing field throws JSONException,
 * which is logged and skips the statuses after it.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.ResourceText;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;

import tasks.ParseCallback;

public class Kuriero extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.Kuriero;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerKurieroBackgroundColor;
	}

	@Override
	public int getTextColorId()
	{
		return android.R.color.white;
	}

	@Override
	public String getUrlDefault(final Delivery aDelivery, final int aPosition)
	{
		return "http://www.kuriero.de";
	}

	@Override
	public RequestBody getRequestBody(final Delivery aDelivery, final int aPosition, final String aHtml)
	{
		return RequestBody.create(TrackingUrlBuilder.build(aDelivery, aPosition, true, false, new StringBuilder("apikey=YOUR_API_KEY&method=getTrackingItem&trackingNo=")), HttpDefaults.FORM);
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aPosition, final String aHtml)
	{
		return "https://www.rhn.de/connectors/v4/";
	}

	@Override
	public void onUrlDetected(final Delivery aDelivery, final String aUrl)
	{
		if(StringUtils.containsAny(aUrl, "rhn.de", "kuriero.de") && aUrl.contains("trackingNo="))
		{
			final String trackingNumber = extractUrlParam(aUrl, "trackingNo", false);
			aDelivery.set(Delivery.TRACKING_ID, trackingNumber);
		}
	}

	@Override
	public void onResponse(final String aHtml, final Delivery aDelivery, final int aPosition, final ParseCallback<?, ?, ?> aParseCallback)
	{
		try
		{
			final JSONObject json = new JSONObject(aHtml);

			final int timePickup = json.getInt("timePickup");
			// Seconds are multiplied by a long 1000 so the product is computed as a long:
			// 1,500,000,000 seconds gives 1,500,000,000,000 ms, which would overflow an int.
			addStatusParams(new Date(timePickup * 1000l), String.format(ResourceText.getString(R.string.PlannedPickup_), json.getString("timePickupHuman")), null, aDelivery.getId(), aPosition, false, true);

			final int timeRollout = json.getInt("timeRollout");
			addStatusParams(new Date(timeRollout * 1000l), String.format(ResourceText.getString(R.string.PlannedDelivery_), json.getString("timeRolloutHuman")), null, aDelivery.getId(), aPosition, false, true);

			final String status = json.getString("statusMainText");
			// The reply gives no time for the current status, so it is stamped with now and passed
			// with different flags from the planned entries.
			addStatusParams(new Date(), status, null, aDelivery.getId(), aPosition, false, false);
		}
		catch(final JSONException e)
		{
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}

	@Override
	public boolean supportsHistory()
	{
		return false;
	}
}
