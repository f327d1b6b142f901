/*
 * Gets tracking events from a JSON search API and adds one status per event of the first parcel,
 * in Slovak or English to match the UI language. parseCalendarDate turns the API's numeric date
 * arrays into Date values. onUrlDetected accepts three URL forms that carry a tracking ID.
 * getUrlDefault builds the public page in a path form that onUrlDetected recognizes.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import json.JsonUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import language.LanguageChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import builders.TrackingUrlBuilder;

import org.apache.commons.lang3.StringUtils;

import tasks.ParseCallback;

public class PostSK extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();
	
	@Override
	public int getId()
	{
		return R.string.PostSK;
	}
	
	@Override
	public int getTextColorId()
	{
		return R.color.providerPostSkTextColor;
	}
	
	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerPostSkBackgroundColor;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortPostSK;
	}

	@Override
	public int getStringId()
	{
		return R.string.DisplayPostSK;
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pIndex, final String pAlternateUrl)
	{
		// The tracking ID becomes the q parameter, and &m=tnt is appended after it.
		return TrackingUrlBuilder.build(pDelivery, pIndex, true, false, new StringBuilder("https://api.posta.sk/private/search?q="), "&m=tnt");
	}

	@Override
	public void onResponse(final String pResponse, final Delivery pDelivery, final int pIndex, final ParseCallback<?, ?, ?> pParseCallback)
	{
		// Parse parcel state
		JSONArray pJsonArray, pEvents;
		JSONObject pJsonObject, pParcel, pEventEntry, pPost;
		String pEventDescription, pLanguageId, pStatusDescription, pOffice;
		Date pEventDate;

		boolean pIsSlovak = LanguageChecker.isLanguage("sk");

		try {
			pLanguageId = pIsSlovak ? "sk" : "en";
			pJsonObject = new JSONObject(pResponse);
			// getJSONArray throws if parcels is absent, which lands in the catch. An empty array
			// adds nothing, and only the first parcel is read.
			pJsonArray = pJsonObject.getJSONArray("parcels");
			if (pJsonArray.length() < 1) {
				return;
			}

			pParcel = pJsonArray.getJSONObject(0);
			pEvents = pParcel.getJSONArray("events");
			for (int i = 0; i < pEvents.length(); i++) {
				pEventEntry = pEvents.getJSONObject(i);
				// Each description needs an entry for the chosen language key; otherwise the
				// JSONException stops parsing, and events already added remain.
				pEventDescription = pEventEntry.getJSONObject("desc").getString(pLanguageId);
				pEventDate = parseCalendarDate(pEventEntry.getJSONArray("date"));
				pPost = pEventEntry.optJSONObject("post");
				// Removing the {post} placeholder can leave double spaces where it stood.
				pStatusDescription = StringUtils.replace(pEventDescription, "{post}", "");
				
				// Fix consecutive spaces
				while (StringUtils.contains(pStatusDescription, "  ")) {
					// One replace pass only shrinks three spaces to two, so the loop repeats until
					// none remain, e.g. "a   b" → "a  b" → "a b".
					pStatusDescription = pStatusDescription.replace("  ", " ");
				}
				
				// Events without a post object get a null location.
				pOffice = pPost == null ? null : JsonUtils.getString(pPost, "name");
				addStatusParams(pEventDate, pStatusDescription, pOffice, pDelivery.getId(), pIndex, false, true);
			}
		} catch (JSONException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}

	public final Date parseCalendarDate(final JSONArray pDateArray) throws JSONException
	{
		// Year, month and day are required, so shorter arrays give null.
		if (pDateArray.length() < 3) {
			return null;
		}

		Calendar pCalendar = new GregorianCalendar();
		// Starting from epoch 0 instead of the current time keeps the present clock out of any
		// field the array does not set.
		pCalendar.setTimeInMillis(0);
		for (int i = 0; i < pDateArray.length(); i++) {
			// Indexes above 4 match no case and are ignored.
			switch (i) {
				case 0:
					pCalendar.set(Calendar.YEAR, pDateArray.getInt(i));
					break;

				case 1:
					// Calendar months are zero-based, so [2021, 3, 5, 14, 7] becomes 5 March 2021,
					// 14:07.
					pCalendar.set(Calendar.MONTH, pDateArray.getInt(i) - 1);
					break;

				case 2:
					pCalendar.set(Calendar.DAY_OF_MONTH, pDateArray.getInt(i));
					break;

				case 3:
					pCalendar.set(Calendar.HOUR_OF_DAY, pDateArray.getInt(i));
					break;

				case 4:
					pCalendar.set(Calendar.MINUTE, pDateArray.getInt(i));
					break;
			}
		}

		return pCalendar.getTime();
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl)
	{
		if (pUrl.contains("posta.sk")) {
			String pTrackingId;
			// items/ and zasielky/ carry the ID as a path segment up to the next slash. Failing
			// both, the q parameter of an API-style URL is used.
			if (pUrl.contains("items/")) {
				pTrackingId = extractDecoded(pUrl, "items/", "/", false);
				pDelivery.set(Delivery.TRACKING_ID, pTrackingId);
			} else if (pUrl.contains("zasielky/")) {
				pTrackingId = extractDecoded(pUrl, "zasielky/", "/", false);
				pDelivery.set(Delivery.TRACKING_ID, pTrackingId);
			} else if (pUrl.contains("q=")) {
				pTrackingId = extractUrlParam(pUrl, "q", false);
				pDelivery.set(Delivery.TRACKING_ID, pTrackingId);
			}
		}
	}

	@Override
	public String getUrlDefault(Delivery pDelivery, int pIndex)
	{
		boolean pIsSlovak = LanguageChecker.isLanguage("sk");

		// Produces the same items/ or zasielky/ form that onUrlDetected reads back.
		return TrackingUrlBuilder.build(pDelivery, pIndex, true, false, new StringBuilder("https://tandt.posta.sk/" + (pIsSlovak ? "zasielky" : "en/items") + "/"));
	}
}
