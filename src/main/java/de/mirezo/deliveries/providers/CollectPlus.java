/*
 * Tracks CollectPlus parcels through a JSON API, while users are sent to the matching web page. A
 * pasted link yields the id from its "track/" path segment. The response's optional error text is
 * stored on the delivery. Each event's timestamp and text become a status, and all of them are
 * added in one addStatuses call after parsing.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import json.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import storage.StatusFactory;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import org.apache.commons.lang3.StringUtils;

import tasks.ParseCallback;

public class CollectPlus extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.CollectPlus;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.black;
    }

    @Override
    public int getAltId() {
        return R.string.ShortCollectPlus;
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // Needs both the collectplus.co.uk host and a "track/" path; other links are ignored.
        if (!url.contains("collectplus.co.uk") || !url.contains("track/")) {
            return;
        }

        // Takes the decoded text between "track/" and the next "/".
        String trackingId = extractDecoded(url, "track/", "/", false);
        delivery.set(Delivery.TRACKING_ID, trackingId);
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public String getUrlDefault(Delivery delivery, int position) {
        // The browser page and the API address in getUrl use the same id but different paths,
        // "/track/" versus "/api/v2/track/".
        return "https://www.collectplus.co.uk/track/" + TrackingNumbers.getTrackingId(delivery, position, true, false);
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String threadId) {
        return "https://www.collectplus.co.uk/api/v2/track/" + TrackingNumbers.getTrackingId(delivery, position, true, false);
    }

    @Override
    public HashMap<String, String> getHeaders(final String lastResponse, final Delivery delivery, final int position) {
        HashMap<String, String> headers = new HashMap<>(1);
        // Asks the API for JSON, which onResponse parses as a JSONObject.
        headers.put("Accept", "application/json");
        return headers;
    }

    @Override
    public void onResponse(final String response, final Delivery delivery,
                           final int position, final ParseCallback<?, ?, ?> callback) {
        ArrayList<Status> statuses = new ArrayList<>();
        try {
            final JSONObject jsonResponse = new JSONObject(response);
            String error = JsonUtils.getString(jsonResponse, "error");
            if (StringUtils.isNotEmpty(error)) {
                // An error does not stop parsing, so any events in the same response are still
                // read.
                delivery.set(Delivery.ERROR, error);
            }

            JSONArray jsonStatuses = jsonResponse.optJSONArray("events");
            if (jsonStatuses != null) {
                for (int i = 0; i < jsonStatuses.length(); i++) {
                    final JSONObject jsonStatus = jsonStatuses.getJSONObject(i);
                    // getString throws when "datetime" or "text" is missing. That jumps to the
                    // catch and drops this event and every later one, while earlier events stay in
                    // the list.
                    String dateStr = jsonStatus.getString("datetime");
                    String desc = jsonStatus.getString("text");
                    // Expects an ISO timestamp with milliseconds and a numeric zone offset, in the
                    // shape "…T14:30:00.000+0100".
                    Date date = DateParser.parse("yyyy-MM-dd'T'HH:mm:ss.SSSZ", dateStr);
                    statuses.add(StatusFactory.create(delivery.getId(), date, desc, null, position));
                }
            }
        } catch (final JSONException e) {
            Logger.get(Deliveries.getAppContext()).error(getName(), "JSONException", e);
        }
        // Runs after the catch, so statuses parsed before a JSONException are still added; if
        // nothing was parsed, an empty list is passed.
        addStatuses(statuses, true, false, true);
    }
}
