/*
 * Tracks Helthjem parcels. getUrlDefault points at the public tracking page and getUrl at the JSON
 * API whose event array onResponse turns into statuses. onUrlDetected takes a tracking number from
 * a pasted Helthjem link and stores it on the delivery.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

public class Helthjem extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.Helthjem;
    }

    @Override
    public int getAltId() {
        return R.string.ShortHelthjem;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerHelthjemBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerHelthjemTextColor;
    }

    @Override
    public String getUrlDefault(Delivery delivery, int position) {
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("https://helthjem.no/sporing?sporingsnummer="));
    }

    @Override
    public String getUrl(Delivery delivery, int position, String language) {
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("https://api.helthjem.no/track/"));
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        try {
            final JSONArray trackingInfo = new JSONArray(response);
            JSONObject event, information;
            String timestamp, description, location, additionalInfo;
            // Walks the array from its last element to its first, so statuses are added in the
            // reverse of response order.
            for (int i = trackingInfo.length() - 1; i >= 0; i--) {
                event = trackingInfo.getJSONObject(i);
                timestamp = JsonUtils.getString(event, "eventTime");
                information = event.optJSONObject("eventType");
                // Events without an eventType object are skipped entirely and produce no status.
                if (information != null) {
                    description = JsonUtils.getString(information, "description");
                    information = event.optJSONObject("additionalInfo");
                    if (information != null) {
                        additionalInfo = JsonUtils.getString(information, "description");
                        // When additionalInfo is present, its description is wrapped in " (" and
                        // ")" and joined to the event description.
                        description = TextUtils.joinWrapped(description, additionalInfo, " (", ")");
                    }
                    location = JsonUtils.getString(event, "locationContext");
                    // Timestamps are read with the pattern "y-M-d H:m", and locationContext
                    // becomes the status location.
                    addStatusParams(DateParser.parse("y-M-d H:m", timestamp), description, location, delivery.getId(), position, false, true);
                }
            }
        } catch (final JSONException e) {
            // A malformed response is logged and ends parsing; statuses added before the failing
            // element stay added.
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // Both checks are needed: a helthjem.no link without the sporingsnummer parameter leaves
        // the tracking id unchanged.
        if (url.contains("helthjem.no") && url.contains("sporingsnummer=")) {
            final String trackingId = extractUrlParam(url, "sporingsnummer", false);
            delivery.set(Delivery.TRACKING_ID, trackingId);
        }
    }
}
