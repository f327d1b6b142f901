/*
 * Tracks parcels for this carrier: it builds the tracking URL from the delivery's number, turns
 * the JSON array in the response into status entries and pulls tracking numbers out of pasted
 * links. Each array element yields one status, whose time, description, signer and place come from
 * its fields. The whole list is handed to addStatuses once parsing ends or fails.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;

import json.JsonUtils;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import storage.StatusFactory;

import helpers.DateParser;
import helpers.TextUtils;

public class A13ten extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.A13ten;
    }

    @Override
    public String getUrl(final Delivery delivery, final int counter, final String data) {
        return TrackingUrlBuilder.build(delivery, counter, true, false,
                new StringBuilder("http://www.13-ten.com/ajax/track-parcel.asp?ref="));
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int counter, final ParseCallback<?, ?, ?> callback) {
        final ArrayList<Status> result = new ArrayList<>();
        try {
            // A response that is not a JSON array, or an element with no description, throws
            // JSONException. Entries parsed before that point are still kept and passed on below.
            final JSONArray data = new JSONArray(response);
            for (int i = 0; i < data.length(); i++) {
                final JSONObject status = data.getJSONObject(i);
                final String date = JsonUtils.getString(status, "date");
                String time = JsonUtils.getString(status, "time");
                final String rawDescription = TextUtils.clean(status.getString("description"));
                final String rawLocation = TextUtils.clean(JsonUtils.getString(status, "location"));
                final String rawCountry = TextUtils.clean(JsonUtils.getString(status, "country"));
                final String location = formatCityCountry(rawLocation, rawCountry);
                final String signedOnBy = TextUtils.clean(JsonUtils.getString(status, "signatory"));

                // A missing time becomes midnight so the combined string still fits the d/M/y H:m
                // pattern. For example, a date with an empty time parses as that day at 00:00.
                if (StringUtils.isEmpty(time)) {
                    time = "00:00";
                }
                final Date timestamp = DateParser.parse("d/M/y H:m", date + " " + time);
                // When there is a signatory, it is joined to the description using ' (' and ')' as
                // the wrappers.
                final String description = TextUtils.joinWrapped(rawDescription, signedOnBy, " (", ")");

                result.add(StatusFactory.create(delivery.getId(), timestamp, description, location, counter));
            }
        } catch (final JSONException e) {
            Logger.get(Deliveries.getAppContext()).error(getName(), "JSONException", e);
        }

        // Runs after the catch, so a parse error part way through the array still stores the
        // statuses collected so far.
        addStatuses(result, true, false, true);

    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // Links from either tracking site are accepted. The jnumber, barcode and order parameters
        // are tried in that order, and only the first one present sets the tracking id.
        if (StringUtils.containsAny(url, "13-ten.com", "13ten-tracking.citipost.co.uk")) {
            if (url.contains("jnumber=")) {
                final String jnumber = extractUrlParam(url, "jnumber", false);
                delivery.set(Delivery.TRACKING_ID, jnumber);
            } else if (url.contains("barcode=")) {
                final String barcode = extractUrlParam(url, "barcode", false);
                delivery.set(Delivery.TRACKING_ID, barcode);
            } else if (url.contains("order=")) {
                final String ref = extractUrlParam(url, "order", false);
                delivery.set(Delivery.TRACKING_ID, ref);
            }
        }
    }

    @Override
    public int getTextColorId() {
        return R.color.provider13tenTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int counter) {
        return TrackingUrlBuilder.build(delivery, counter, true, false,
                new StringBuilder("http://13ten-tracking.citipost.co.uk/PublicSearch/trackingResult2?barcode="));
    }

}
