/*
 * Turns a tracking service's JSON reply into Status rows for couriers differing only in three hook
 * values. getUrl puts the values into the request base; onResponse parses the events and passes
 * all statuses to addStatuses at once.
 */
package de.mirezo.deliveries.providers;

import builders.TrackingUrlBuilder;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import helpers.DateParser;

import java.util.ArrayList;
import java.util.List;

import json.JsonUtils;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import storage.StatusFactory;

import tasks.ParseCallback;

/**
 * Base of the couriers on the shared FFDX tracking service. The three hooks select the courier
 * in the request; the reply lists the events of the shipment as JSON.
 */
public abstract class FFDX extends Provider {

    public abstract String getCourierId();

    public abstract String getApiVersion();

    public abstract String getServiceCode();

    @Override
    public String getUrl(final Delivery delivery, final int num, final String id) {
        // The version fills a path segment, courier and service fill the first two parameters as
        // returned, and cn is left open.
        return TrackingUrlBuilder.build(delivery, num, true, false, new StringBuilder("https://www.ffdx.net/api/" + getApiVersion()
                + "/track?courier=" + getCourierId() + "&service=" + getServiceCode() + "&cn="));
    }

    /**
     * Reads {"events":[{"date":"yyyy-MM-dd'T'HH:mm:ss","status":...,"location":...}, ...]}.
     */
    @Override
    public void onResponse(final String result, final Delivery delivery, final int num, final ParseCallback<?, ?, ?> listener) {
        final List<Status> statuses = new ArrayList<>();
        try {
            final JSONArray events = new JSONObject(result).getJSONArray("events");
            // Events become statuses in reply order, each tagged with this delivery's id and num.
            for (int i = 0; i < events.length(); i++) {
                final JSONObject event = events.getJSONObject(i);
                statuses.add(StatusFactory.create(delivery.getId(), DateParser.parse("yyyy-MM-dd'T'HH:mm:ss", JsonUtils.getString(event, "date")),
                        JsonUtils.getString(event, "status"), JsonUtils.getString(event, "location"), num));
            }
        } catch (final JSONException e) {
            // A parse failure stops the loop, so events read before it stay in the list.
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
        // Reached on success or failure, so addStatuses always runs, possibly with an empty list.
        addStatuses(statuses, false, false, true);
    }
}
