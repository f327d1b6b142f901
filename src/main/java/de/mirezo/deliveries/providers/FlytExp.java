/*
 * Fetches tracking data as JSON with a POST whose body carries a validation code and the tracking
 * id, and records recipient, sender and the status list. The code arrives through the tld
 * parameter of getRequestBody. fetchAlternate prepares for it by loading the public tracking page
 * into the request context and then starting a ValidateCodeRunnable on the activity's UI thread,
 * aimed at the validate-code endpoint. onResponse reads only the first entry of the "datas" array.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.network.HttpDefaults;

import json.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lc.ValidateCodeRunnable;

import storage.DeliveryDetailStore;
import storage.StatusFactory;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.CookieJar;
import okhttp3.RequestBody;

import tasks.ParseCallback;

public class FlytExp extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language)
	{
		return "http://www.flytexpress.com/Home/GetTrackingInformation";
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int position, final String tld)
	{
		// The JSON is built by string concatenation. The tld argument fills validationCode rather
		// than naming a domain, and the tracking id is placed as the single entry of orderIds.
		return RequestBody.create("{\"validationCode\":\"" + tld + "\",\"orderIds\":[\"" + TrackingNumbers.getTrackingId(delivery, position, false, false) + "\"]}", HttpDefaults.JSON);
	}
	
	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		try
		{
			final JSONArray infos = new JSONObject(response).optJSONArray("datas");
			// A missing or empty "datas" array leaves the delivery unchanged.
			if (infos == null || infos.length() < 1) { return; }
			
			final JSONObject info = infos.getJSONObject(0);
			// The stored details are loaded once, so both addOrMergeDetail calls below work
			// against the same list.
			final List<DeliveryDetail> details = DeliveryDetailStore.load(delivery.getId(), position, false);
			
			final String recipient = JsonUtils.getString(info, "destination");
			final DeliveryDetail destinationDetail = DeliveryDetailStore.create(delivery.getId(), position, R.string.Recipient, recipient);
			addOrMergeDetail(destinationDetail, delivery, details);
			
			final String sender = JsonUtils.getString(info, "provenance");
			final DeliveryDetail senderDetail = DeliveryDetailStore.create(delivery.getId(), position, R.string.Sender, sender);
			addOrMergeDetail(senderDetail, delivery, details);
			
			// Statuses are read from "tackingInfos" first and from "trackingInfos" when that key
			// is absent. If neither exists, getJSONArray throws and the catch below logs it, after
			// recipient and sender have already been added.
			JSONArray statuses = info.optJSONArray("tackingInfos");
			if (statuses == null) statuses = info.getJSONArray("trackingInfos");
			
			final ArrayList<Status> s = new ArrayList<>(statuses.length());
			for (int i = 0; i < statuses.length(); i++)
			{
				final JSONObject status = statuses.getJSONObject(i);
				
				final String date = status.getString("trackingTime");
				final String location = TextUtils.clean(JsonUtils.getString(status, "trackingLocation"));
				final String statusValue = TextUtils.clean(JsonUtils.getString(status, "trackingInformation"));
				// The single-letter pattern accepts unpadded fields, so a one-digit month, day,
				// hour or minute parses as well as a two-digit one.
				final Date d = DateParser.parse("y/M/d H:m", date);
				s.add(StatusFactory.create(delivery.getId(), d, statusValue, location, position));
			}
			// All statuses are collected first and then handed over in one call.
			addStatuses(s, true, false, true);
		}
		catch (final JSONException e)
		{
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}
	
	@Override
	public boolean fetchAlternate(final Delivery delivery, final int position, final String language, final CookieJar requestContext, final ParseCallback<?, ?, ?> parseCallback)
	{
		// Returns false when there is no activity on which to show the code prompt.
		if (parseCallback.activity == null) return false;
		
		// Loading the tracking page through requestContext first means any cookies it sets are
		// held there when the validate-code request runs.
		fetchCached(getUrlDefault(delivery, position), null, null, true, null, false, delivery, position, requestContext);
		
		parseCallback.activity.runOnUiThread(new ValidateCodeRunnable(this, parseCallback,
			delivery, position, "http://www.flytexpress.com/Home/GetValidateCode", requestContext));
		
		return true;
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int position)
	{
		// The tracking id is appended after the "#" as a URL fragment, not as a query parameter.
		return "http://www.flytexpress.com/en/Home/LogisticsTracking#orderIds=" + TrackingNumbers.getTrackingId(delivery, position, true, false);
	}
	
	@Override
	public int getId()
	{
		return R.string.FlytExp;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortFlytExp;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerFlytExpTextColor;
	}

	@Override
	public int getBackgroundColorId()
	{
		return android.R.color.white;
	}
	
	@Override
	public boolean isCainiao()
	{
		return true;
	}
}
