/*
 * Fetches Officeworks parcel scans by posting the tracking number as a form and reading the JSON
 * reply. Every scan of every tracking entry becomes one status with time, description and place;
 * history support is off, and getUrlDefault returns a fixed page rather than a per-number link.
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

import storage.StatusFactory;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import de.mirezo.deliveries.network.HttpDefaults;

public class Officeworks extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId() {
        return R.string.DisplayOfficeworks;
    }

    @Override
    public int getId() {
        return R.string.Officeworks;
    }

    @Override
    public int getAltId() {
        return R.string.ShortOfficeworks;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerOfficeworksBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public boolean supportsHistory() {
        return false;
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int position) {
        return "http://www.officeworks.com.au/mailman";
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String concatTrackingNumber) {
        return "http://www.officeworks.com.au/shop/officeworks/OWMailmanLabelTrackingCmd?nc=true";
    }

    @Override
    public RequestBody getRequestBody(final Delivery delivery, final int position, final String concatTrackingNumber) {
        // The same number goes in twice, as trackingNumber2 and as label, giving a form body like
        // trackingNumber2=N&label=N.
        final String trackingNumber = TrackingNumbers.getTrackingId(delivery, position, true, false);
        return RequestBody.create("trackingNumber2=" + trackingNumber + "&label=" +
                trackingNumber, HttpDefaults.FORM);
    }

    @Override
    public void onResponse(final String html, final Delivery delivery, final int position,
                           final ParseCallback<?, ?, ?> callback) {
        final ArrayList<Status> statuses = new ArrayList<>();
        try {
            final JSONObject json = new JSONObject(html);
            // A missing tracking array throws and ends parsing with no statuses; entries without a
            // scans array are skipped.
            final JSONArray trackings = json.getJSONArray("tracking");
            for (int i = 0; i < trackings.length(); ++i) {
                final JSONArray scans = trackings.getJSONObject(i).optJSONArray("scans");
                if (scans != null) {
                    for (int j = 0; j < scans.length(); ++j) {
                        final JSONObject scan = scans.getJSONObject(j);
                        // dateString must fit dd/MM/yyyy HH:mm:ss and statusDescription must
                        // exist, because getString throws on a missing key; name is read through
                        // JsonUtils.getString instead.
                        statuses.add(StatusFactory.create(delivery.getId(),
                                DateParser.parse(
                                        "dd/MM/yyyy HH:mm:ss",
                                        scan.getString("dateString")),
                                scan.getString("statusDescription"), JsonUtils.getString(scan, "name"), position));
                    }
                }
            }
        } catch (final JSONException e) {
            // A failure partway through only logs, and the statuses gathered before the failing
            // scan are still added below.
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
        addStatuses(statuses, true, false, true);
    }
}
