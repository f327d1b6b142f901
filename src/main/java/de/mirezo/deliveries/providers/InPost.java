/*
 * Tracks parcels through a JSON API whose events carry status codes rather than texts. Before a
 * tracking request, fetchBody loads the API's status list into statusTexts, a code-to-text map
 * shared by every request on this instance. onResponse then looks up each event's code in that
 * map. getHeaders sends an Origin and a Referer taken from getUrlDefault. onUrlDetected accepts
 * two parameter names for the tracking number.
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
import de.mirezo.deliveries.db.Status;

import json.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

public class InPost extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    /**
     * Maps an API status name to its title and, when present, its description on a second line.
     * fetchBody fills it under its own lock, and onResponse reads it without locking.
     */
    public final HashMap<String, String> statusTexts = new HashMap<>();

    @Override
    public int getId() {
        return R.string.InPost;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerInPostBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.black;
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, @Nullable final String details) {
        return TrackingUrlBuilder.build(delivery, position,
                true, false,
                new StringBuilder("https://api-shipx-pl.easypack24.net/v1/tracking/"));
    }

    @NonNull
    @Override
    public String getUrlDefault(final Delivery delivery, final int position) {
        return TrackingUrlBuilder.build(delivery, position,
                true, false,
                new StringBuilder("https://inpost.pl/sledzenie-przesylek?number="));
    }

    @Override
    public HashMap<String, String> getHeaders(final String url, final Delivery delivery, final int position) {
        // The initial capacity of three fits the three headers put below.
        final HashMap<String, String> headers = new HashMap<>(3);
        headers.put("Accept", "*/*");
        headers.put("Origin", "https://inpost.pl");
        // The Referer is the public tracking page for this very delivery, built by getUrlDefault.
        headers.put("Referer", getUrlDefault(delivery, position));
        return headers;
    }

    @Override
    public void onUrlDetected(final Delivery delivery, @NonNull final String url) {
        if (url.contains("inpost.pl")) {
            // number is checked before parcel, so an address carrying both uses number.
            if (url.contains("number=")) {
                delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "number", false));
            } else if (url.contains("parcel=")) {
                delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "parcel", false));
            }
        }
    }

    @Override
    public void onResponse(@NonNull final String response, final Delivery delivery,
            final int position, @NonNull final ParseCallback<?, ?, ?> callback) {
        final ArrayList<Status> statuses = new ArrayList<>();
        try {
            final JSONObject json = new JSONObject(response);
            // getJSONArray throws when tracking_details is missing, unlike optJSONArray, so such a
            // response is logged as a JSONException.
            final JSONArray array = json.getJSONArray("tracking_details");

            // iterate over statuses
            for (int i = array.length() - 1; i >= 0; i--) {
                // Events are read from the last array element to the first.
                final JSONObject current = array.getJSONObject(i);
                // A code not found in statusTexts gives a null status text, which is passed on to
                // addStatusParams as it is.
                final String status = statusTexts.get(current.getString("status"));
                final String date = current.getString("datetime");
                final String location = JsonUtils.getString(current, "agency");
                // The pattern takes ISO-style timestamps with milliseconds and a zone offset.
                addStatusParams(DateParser.parse("yyyy-MM-dd'T'HH:mm:ss.SSSZ", date), status, location, delivery.getId(), position, false, true);
            }
        } catch (final JSONException e) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }

        addStatuses(statuses, true, false, true);
    }

    @Override
    public String fetchBody(@NonNull final String url, @Nullable final RequestBody requestBody, @Nullable final String contentEncoding,
            @Nullable final String expectedContentType, final boolean supportsETag, @Nullable final HashMap<String, String> additionalHeaders,
            @Nullable final CookieJar context, @NonNull final Delivery delivery,
            final int position, @NonNull final ParseCallback<?, ?, ?> callback) {

        // The status table is loaded only when it is empty. A failed load returns an empty body,
        // so no tracking request is made without the table. The lock keeps concurrent refreshes
        // from loading it twice or reading it half-filled.
        synchronized (statusTexts) {
            if (statusTexts.size() < 1) {
                // The status list is requested without a request body, using the caller's headers
                // and cookie jar.
                final String statusPageString = super.fetchBody("https://api-shipx-pl.easypack24.net/v1/statuses",
                        null, contentEncoding, expectedContentType, supportsETag, additionalHeaders, context, delivery, position, callback);
                if (StringUtils.isEmpty(statusPageString)) {
                    return "";
                }

                try {
                    final JSONObject json = new JSONObject(statusPageString);
                    final JSONArray array = json.getJSONArray("items");

                    for (int i = 0; i < array.length(); i++) {
                        final JSONObject status = array.getJSONObject(i);
                        // Each item maps its name to its title plus description; for example,
                        // title "Delivered" and description "Picked up" are stored as "Delivered",
                        // a line break and "Picked up".
                        statusTexts.put(status.getString("name"), TextUtils.join(status.getString("title"), JsonUtils.getString(status, "description"), "\n"));
                    }
                } catch (final JSONException e) {
                    // The log tag gets a _Mapping suffix, which tells a failed status list apart
                    // from a failed tracking response.
                    Logger.get(Deliveries.getContext()).error(getName() + "_Mapping", "JSONException", e);
                    return "";
                }

                // An items array with no entries also counts as a failure, so no tracking request
                // is made.
                if (statusTexts.size() < 1) {
                    return "";
                }
            }
        }

        return super.fetchBody(url, requestBody, contentEncoding, expectedContentType, supportsETag, additionalHeaders, context, delivery, position, callback);
    }
}
