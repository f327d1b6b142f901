/*
 * Tracks parcels of one carrier through its JSON search endpoint. getUrl builds the query address
 * from the delivery's tracking number, and onUrlDetected pulls that number back out of a pasted
 * tracking page address. onResponse turns the returned JSON into status rows. Each parcel in the
 * response contributes its own tracking entries, which go to addStatusParams together with the
 * delivery id and position.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

public class HermesWorld extends Provider {

    /**
     * Lets a Provider of this type be rebuilt from a Parcel through the shared ProviderCreator;
     * this class declares no instance fields of its own.
     */
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.HermesWorld;
    }

    @Override
    public int getAltId() {
        return R.string.Hermes;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerHermesBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    @NonNull
    public String getUrl(final Delivery delivery, final int position, @Nullable final String details) {
        // Builds the machine-readable query address. The two flags passed to TrackingUrlBuilder
        // match those in getUrlDefault, so both addresses carry the tracking number in the same
        // form.
        return TrackingUrlBuilder.build(delivery, position,
                true, false,
                new StringBuilder("https://www.hermesworld.com/TrackMyParcel/customersearch.json?trackingNumber="));
    }

    @NonNull
    @Override
    public String getUrlDefault(final Delivery delivery, final int position) {
        // Human-readable tracking page, the counterpart of getUrl; onUrlDetected recognises it by
        // its trackingNo parameter.
        return TrackingUrlBuilder.build(delivery, position,
                true, false,
                new StringBuilder("https://www.hermesworld.com/en/our-services/distribution/parcel-delivery/parcel-tracking/?trackingNo="));
    }

    @Override
    public void onUrlDetected(final Delivery delivery, @NonNull final String url) {
        // Both checks are needed: the host alone could be any page of the site, and only an
        // address carrying trackingNo has a number to extract. Otherwise the delivery is left
        // untouched.
        if (url.contains("hermesworld.com") && url.contains("trackingNo=")) {
            delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "trackingNo", false));
        }
    }

    @Override
    public void onResponse(@NonNull final String response, final Delivery delivery,
            final int position, @NonNull final ParseCallback<?, ?, ?> callback) {
        try {
            final JSONObject json = new JSONObject(response);
            final JSONArray parcels = json.optJSONArray("parcels");

            // A response without a parcels array is treated as no news rather than an error, so no
            // status is added and nothing is logged.
            if (parcels == null) {
                return;
            }

            // iterate over parcels
            for (int id = 0; id < parcels.length(); id++) {
                // A parcel without a tracking array is skipped, while the remaining parcels are
                // still read.
                final JSONArray tracking = parcels.getJSONObject(id).optJSONArray("tracking");

                if (tracking != null) {

                    // iterate over time table list
                    for (int trackPosition = tracking.length() - 1; trackPosition >= 0;
                            trackPosition--) {

                        // The tracking list is walked from its last element to its first, so
                        // entries reach addStatusParams in reverse of the response order.
                        final JSONObject piece = tracking.getJSONObject(trackPosition);

                        final String date = JsonUtils.getString(piece, "date");
                        String time = JsonUtils.getString(piece, "time");
                        final String status = JsonUtils.getString(piece, "status");

                        // An event with no time still gets a parsable value: the date is followed
                        // by " 00:00", which fits the H:m half of the pattern, so the event lands
                        // at midnight.
                        if (StringUtils.isEmpty(time)) {
                            time = "00:00";
                        }
                        addStatusParams(DateParser.parse("d/M/y H:m", date + " " + time),
                                status, null, delivery.getId(), position, false, true);
                    }
                }
            }
        } catch (final JSONException e) {
            // Malformed JSON, or a parcel or tracking element that is not an object, ends parsing
            // here. Statuses already passed to addStatusParams are not taken back.
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
    }
}
