/*
 * Tracks shipments by posting the tracking number as a form field and reading the JSON answer. The
 * answer maps tracking numbers to objects, each with a result array of events holding date, time,
 * place and status. onResponse picks the entry for the delivery's number, or else the first object
 * present, and turns each event into a status. prepareHeaders and getHeaders set the request's
 * language cookie and request type.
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
import java.util.HashMap;
import java.util.Iterator;

import language.LanguageChecker;

import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;

import org.apache.commons.lang3.StringUtils;

import builders.HeaderMapBuilder;
import builders.TrackingUrlBuilder;

import okhttp3.Request;
import okhttp3.RequestBody;

import tasks.ParseCallback;

public class EltaCourier extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public String getUrl(final Delivery delivery, final int addInfo, final String urlType)
	{
		return "https://www.elta-courier.gr/track.php";
	}

	@Override
	public HashMap<String, String> getHeaders(final String url, final Delivery delivery, final int addInfo)
	{
		// Only the X-Requested-With header is built here; the language cookie is added separately
		// in prepareHeaders.
		return HeaderMapBuilder.build(1, "X-Requested-With", "XMLHttpRequest");
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int addInfo, final ParseCallback<?, ?, ?> callback)
	{
		try
		{
			final JSONObject json = new JSONObject(response);
			final JSONObject results = json.optJSONObject("result");
			if (results == null)
			{
				return;
			}

			JSONObject result = results.optJSONObject(TrackingNumbers.getTrackingId(delivery, addInfo, false, false));
			if (result == null)
			{
				//The expected tracking number is not in the response.
				//So, get the first in the list.
				Iterator<String> iterator = results.keys();
				while (iterator.hasNext())
				{
					result = results.optJSONObject(iterator.next());
					if (result != null)
					{
						break;
					}
				}
				if (result == null)
				{
					return;
				}
			}

			final JSONArray resultsArray = result.optJSONArray("result");
			if (resultsArray == null)
			{
				return;
			}

			for (int i = 0; i < resultsArray.length(); ++i)
			{
				final JSONObject trackingResult = resultsArray.getJSONObject(i);
				final String date, time, location, status;
				// getString throws when a field is absent, and the catch below logs it and stops
				// at that event.
				date = trackingResult.getString("date");
				time = trackingResult.getString("time");
				location = trackingResult.getString("place");
				status = trackingResult.getString("status");
				// Time is split at the colon; without a colon the whole value becomes the minutes
				// and the hour is 00, e.g. 7 becomes 00:7.
				String hour = StringUtils.substringBefore(time, ":");
				String minute = StringUtils.substringAfter(time, ":");
				final int length = StringUtils.length(minute);
				if (length == 0)
				{
					minute = hour;
					hour = "00";
				}
				else if (length == 1)
				{
					// With a one-digit minute part, the minute is taken from the hour's second
					// character and the hour becomes 0 plus its first, e.g. 93:0 becomes 09:3.
					minute = StringUtils.substring(hour, 1, 2);
					hour = "0" + StringUtils.left(hour, 1);
				}
				Date parsedDate = DateParser.parse("dd-MM-yyyy HH:mm", date + " " + hour + ":" + minute);
				// If date and time do not parse together, the day alone is used.
				if (parsedDate == null)
				{
					parsedDate = DateParser.parse("dd-MM-yyyy", date);
				}
				addStatusParams(parsedDate, status, location, delivery.getId(), addInfo, false, true);
			}
		}
		catch (final JSONException e)
		{
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}

	@Override
	public int getId()
	{
		return R.string.EltaCourier;
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int addInfo, final String urlType)
	{
		// The body is number= followed by the tracking id, sent form-encoded.
		return RequestBody.create(TrackingUrlBuilder.build(delivery, addInfo, true, false, new StringBuilder("number=")), HttpDefaults.FORM);
	}

	@Override
	public void prepareHeaders(final Request.Builder request, final String url, final Delivery delivery, final int addInfo)
	{
		if (!LanguageChecker.isLanguage("el"))
		{
			// Request English unless the app language is Greek
			request.addHeader("Cookie", "lang=en");
		}
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortEltaCourier;
	}

	@Override
	public int getTextColorId()
	{
		return android.R.color.white;
	}

	@Override
	public boolean isAcs()
	{
		return true;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url)
	{
		// Either host spelling is accepted, but only links with a br parameter set the tracking
		// id.
		if (StringUtils.containsAny(url, new CharSequence[]{"elta-courier.gr", "eltacourier.gr"}) && url.contains("br="))
		{
			final String trackingNumber = extractUrlParam(url, "br", false);
			delivery.set(Delivery.TRACKING_ID, trackingNumber);
		}
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerEltaCourierBackgroundColor;
	}

	@Override
	public String getUrlDefault(Delivery delivery, int addInfo)
	{
		// Builds the public search page link with the tracking id as br, the same parameter
		// onUrlDetected reads.
		return TrackingUrlBuilder.build(delivery, addInfo, true, false, new StringBuilder("https://www.elta-courier.gr/search?br="));
	}
}
