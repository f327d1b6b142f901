/*
 * Queries a JSON tracking handler with a POST body and turns each returned tracking entry into a
 * status. getRequestBody wraps the tracking id in a small JSON object with fixed client and
 * service codes. getUrl supplies the handler address, while getUrlDefault gives the public
 * tracking page instead. onResponse reads the array Root.TrakingInfo. A missing array adds
 * nothing. Any JSONException ends the parse and is only logged, so entries already passed to
 * addStatusParams are not undone. supportsHistory returns false.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.TrackingUrlBuilder;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import okhttp3.RequestBody;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.ParseCallback;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;

public class CouriersPlease extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public String getUrlDefault(final Delivery delivery, final int position) {
		return "http://www.couriersplease.com.au/Tools/Track";
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return "https://www.couriersplease.com.au/DesktopModules/EzyTrack/EzyTrackHandler/CPPL_EzyTrackHandler.ashx?Type=trakingJsonServiceUser";
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		try {
			final JSONObject rootJson = new JSONObject(response);
			// "Root" is required: a response without it throws and goes straight to the catch
			// block.
			final JSONObject rootJson2 = rootJson.getJSONObject("Root");
			final JSONArray jsonArray = rootJson2.optJSONArray("TrakingInfo");

			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					final JSONObject jsonObject = jsonArray.getJSONObject(i);
					// "Date", "time" and "Action" are required in every entry. If one is missing
					// in any entry, that entry and all later entries are skipped.
					final String dateString = jsonObject.getString("Date");
					String timeString = jsonObject.getString("time");
					final String action = jsonObject.getString("Action");

					// An empty time becomes "12:00 am" so the combined pattern still has an hour,
					// minute and am/pm marker to match.
					if (StringUtils.isEmpty(timeString)) {
						timeString = "12:00 am";
					}

					// Date and time are joined by a single space, matching the single space
					// between year and hour in "d MMM yyyy h:mm a".
					addStatusParams(DateParser.parse("d MMM yyyy h:mm a", dateString + " " + timeString), action, null, delivery.getId(), position, false, true);
				}
			}
		} catch (final JSONException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}

	@Override
	public int getId() {
		return R.string.CouriersPlease;
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int position, final String language) {
		// The prefix opens the JSON string value of strCode and the suffix closes it, giving
		// {"strClientCode":"CPPLW","strServiceCode":"52","strCode":"<id>"}.
		final String url = TrackingUrlBuilder.build(delivery, position, false, false, new StringBuilder("{\"strClientCode\":\"CPPLW\",\"strServiceCode\":\"52\",\"strCode\":\""), "\"}");
		// Sent with the JSON media type from HttpDefaults, to the handler address returned by
		// getUrl.
		return RequestBody.create(url, HttpDefaults.JSON);
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerCouriersPleaseBackgroundColor;
	}

	@Override
	public int getAltId() {
		return R.string.ShortCouriersPlease;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerCouriersPleaseTextColor;
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

}
