/*
 * Tracks Sri Lankan post shipments through a JSON endpoint that is requested with an
 * XMLHttpRequest header. onResponse reads data.timeline and adds one status per event directly
 * through addStatusParams. supportsHistory returns false.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import json.JsonUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import builders.HeaderMapBuilder;
import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

public class PostLK extends Provider {
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostLK;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostLK;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerPostLkTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int flags) {
		return "https://postal-lk.example";
	}

	@Override
	public String getUrl(final Delivery delivery, final int flags, final String extraInfo) {
		return TrackingUrlBuilder.build(
				delivery, flags, true, false,
				new StringBuilder("https://postal-lk.example/api/post.php?id="));
	}

	@Override
	public HashMap<String, String> getHeaders(final String myUrl, final Delivery delivery, final int flags) {
		// Sends the single header X-Requested-With: XMLHttpRequest with every tracking request.
		return HeaderMapBuilder.build(1, "X-Requested-With", "XMLHttpRequest");
	}

	@Override
	public void onResponse(final String r, final Delivery delivery, final int flags, final ParseCallback<?, ?, ?> asyncLoader) {
		try {
			// A missing "data" object or "timeline" array throws JSONException, which is logged
			// below, and then no status is added.
			final JSONArray timelineJson = new JSONObject(r).getJSONObject("data").getJSONArray("timeline");
			// Walks the timeline from its last entry to its first.
			for (int i = timelineJson.length() - 1; i >= 0; --i) {
				final JSONObject eventJson = timelineJson.getJSONObject(i);
				final String status = JsonUtils.getString(eventJson, "evtType");
				// Unlike JsonUtils.getString, getString throws when the field is missing. An event
				// without "time" or "eventState" therefore ends the loop, while statuses added for
				// earlier events remain.
				final String date = eventJson.getString("time");
				final String location = JsonUtils.getString(eventJson, "office");
				final String info = eventJson.getString("eventState");
				// The message is eventState followed by evtType in " (" and ")". The time must
				// match "yyyy-MM-dd HH:mm:ss".
				addStatusParams(DateParser.parse("yyyy-MM-dd HH:mm:ss", date), TextUtils.joinWrapped(info, status, " (", ")"), location, delivery.getId(), flags, false, true);
			}
		} catch (final JSONException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}
}
