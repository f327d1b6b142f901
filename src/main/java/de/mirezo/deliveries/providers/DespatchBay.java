/*
 * Reads a parcel broker's JSON tracking endpoint. onResponse walks data.tracking.history, turns
 * each entry into a status and saves the collected list with one addStatuses call. Tracking ids
 * come from the jd parameter of the tracking page, which getUrlDefault builds in the same form.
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

import storage.StatusFactory;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.ParseCallback;

import helpers.DateParser;

public class DespatchBay extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.DespatchBay;
    }

    @Override
    public int getAltId() {
        return R.string.ShortDespatchBay;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerDespatchBayTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerDespatchBayBackgroundColor;
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String html) {
        return "https://despatchbay.com/json/parcel/track?reference=" + TrackingNumbers.getTrackingId(delivery, position, true, false);
    }

    @Override
    public void onResponse(final String html, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        // The list is kept outside the try, so on a JSONException the entries parsed so far still
        // reach addStatuses below. The early returns for missing data, tracking or history skip
        // addStatuses entirely.
        ArrayList<Status> parsedStatuses = new ArrayList<>();
        try {
            final JSONObject json = new JSONObject(html);
            final JSONObject jsonData = json.optJSONObject("data");

            if (jsonData == null) {
                return;
            }

            final JSONObject jsonTracking = jsonData.optJSONObject("tracking");
            if (jsonTracking == null) {
                return;
            }

            final JSONArray jsonStatuses = jsonTracking.optJSONArray("history");
            if (jsonStatuses == null) {
                return;
            }

            String status;
            String address;
            Date date;
            String rawDate;
            JSONObject jsonStatus;

            for (int i = 0; i < jsonStatuses.length(); i++) {
                jsonStatus = jsonStatuses.getJSONObject(i);
                // timestamp and description are required, since getString throws when either is
                // missing and that ends the loop. location may be absent.
                rawDate = jsonStatus.getString("timestamp");
                status = jsonStatus.getString("description");
                address = JsonUtils.getString(jsonStatus, "location");

                // The pattern expects a weekday name, then day/month/year and hour:minute.
                date = DateParser.parse("EEEEE dd/MM/yyyy HH:mm", rawDate);
                parsedStatuses.add(StatusFactory.create(delivery.getId(), date, status, address, position));
            }
        } catch (final JSONException je) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", je);
        }

        // Runs after a full parse and after a JSONException, but not after an early return.
        addStatuses(parsedStatuses, true, false, true);
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        if (url.contains("despatchbay.com") && url.contains("jd=")) {
            // The jd query value becomes the delivery's tracking id.
            final String trackingNumber = extractUrlParam(url, "jd", false);
            delivery.set(Delivery.TRACKING_ID, trackingNumber);
        }
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int position) {
        return "https://despatchbay.com/tracking?jd=" + TrackingNumbers.getTrackingId(delivery, position, true, false);
    }
}
