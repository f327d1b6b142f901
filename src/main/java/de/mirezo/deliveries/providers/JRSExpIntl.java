/*
 * Queries the courier's tracking endpoint, which needs two values, an airbill and a tracking code.
 * Both come from one tracking id split at its first space. Without a space, the provider note is
 * returned as extra parameter and redirect text, and "0" is sent as the code. The JSON array
 * response gives one status per element, and recipient and sender fields, when present, are merged
 * into the stored details. A JSON error is logged and ends parsing, keeping any statuses added
 * before it.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;

import json.JsonUtils;

import java.util.Date;
import java.util.List;

import storage.DeliveryDetailStore;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.ResourceText;
import helpers.TextUtils;

import tasks.ParseCallback;

public class JRSExpIntl extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.JRSExpIntl;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortJRSExp;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerJrsExpBackgroundColor;
	}

	@Override
	public int getTextColorId()
	{
		return android.R.color.white;
	}

	@Override
	public String getDescription()
	{
		return ResourceText.getString(R.string.ProviderNoteJRSExpIntl);
	}

	@Override
	public String getUrlDefault(final Delivery aDelivery, final int aPosition)
	{
		return "http://www.jrs-express.com/Home/Tracking";
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aPosition, final String aHtml)
	{
		final String trackingId = TrackingNumbers.getTrackingId(aDelivery, aPosition, false, false);
		// Example: "12345" becomes "12345 0" and sends airbill=12345 and trackingCode=0; "12345
		// 678" is left as is and sends airbill=12345 and trackingCode=678. Each part is
		// URL-encoded.
		String trackingNumber = StringUtils.contains(trackingId, " ") ? trackingId : StringUtils.appendIfMissing(trackingId, " 0");
		return "http://www.jrs-express.com/Home/GetTracking?airbill=" + TextUtils.encode(
				StringUtils.substringBefore(trackingNumber, " ")) + "&trackingCode=" + TextUtils.encode(
				StringUtils.substringAfter(trackingNumber, " "));
	}

	@Override
	public boolean supportsHistory()
	{
		return false;
	}

	@Override
	public String getExtraParam(final String aTrackingNumber, final String aSearchTerm)
	{
		// A space is how the id carries its second value; without it the note is returned,
		// otherwise null.
		if(!StringUtils.contains(aTrackingNumber, " "))
		{
			return ResourceText.getString(R.string.ProviderNoteJRSExpIntl);
		}
		return null;
	}

	@Override
	public String getRedirectUrl(final Delivery aDelivery, final int aPosition)
	{
		String trackingNumber = TrackingNumbers.getTrackingId(aDelivery, aPosition, false, false);
		if(!StringUtils.contains(trackingNumber, " "))
		{
			return ResourceText.getString(R.string.ProviderNoteJRSExpIntl);
		}
		return null;
	}

	@Override
	public void onResponse(final String aHtml, final Delivery aDelivery, final int aPosition, final ParseCallback<?, ?, ?> aParseCallback)
	{
		try
		{
			final JSONArray jsonArray = new JSONArray(aHtml);
			final List<DeliveryDetail> details = DeliveryDetailStore.load(aDelivery.getId(), aPosition, false);

			for(int i = 0; i < jsonArray.length(); i++)
			{
				final JSONObject json = jsonArray.getJSONObject(i);
				// Status and date are read with getString, so an element lacking either throws and
				// stops the loop. Time, receiver and sender go through JsonUtils and are checked
				// for empty.
				final String status = TextUtils.clean(json.getString("DeliveryStatus"));
				final String date = json.getString("StatusDate");
				String time = JsonUtils.getString(json, "StatusTime");
				final String recipient = JsonUtils.getString(json, "Receiver");
				final String sender = JsonUtils.getString(json, "Sender");

				if(StringUtils.isEmpty(time))
				{
					// A missing time falls back to midnight so the date still parses with the
					// 24-hour pattern.
					time = "00:00";
				}

				// An "m" from AM or PM, in any case, selects the 12-hour pattern: a time of "2:05
				// PM" uses "h:mm a", while "14:05" uses "HH:mm".
				final Date parseDate = DateParser.parse((StringUtils.containsIgnoreCase(time, "m") ? "M/d/yyyy h:mm a" : "M/d/yyyy HH:mm"), date + " " + time);
				addStatusParams(parseDate, status, null, aDelivery.getId(), aPosition, false, true);

				if(StringUtils.isNotEmpty(recipient))
				{
					addOrMergeDetail(DeliveryDetailStore.create(aDelivery.getId(), aPosition,
							R.string.Recipient, recipient), aDelivery, details);
				}

				if(StringUtils.isNotEmpty(sender))
				{
					addOrMergeDetail(DeliveryDetailStore.create(aDelivery.getId(), aPosition,
							R.string.Sender, sender), aDelivery, details);
				}
			}
		}
		catch(final JSONException e)
		{
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}
}
