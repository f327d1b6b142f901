/*
 * Tracks Asendia parcels by sending a JSON body that holds the tracking number to one fixed
 * references endpoint, with the public tracking page as Referer and the device language as
 * Accept-Language. onResponse reads the first element of the returned JSON array and adds one
 * status per entry of its "events" array, with the location name as detail. onUrlDetected works
 * the other way: it pulls a tracking id out of a tracking page URL and stores it on the delivery.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import json.JsonUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import builders.TrackingUrlBuilder;

import org.apache.commons.lang3.StringUtils;

import helpers.TextUtils;

public class Asendia extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.Asendia;
    }

    @Override
    public int getAltId() {
        return R.string.ShortAsendia;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerAsendiaBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.black;
    }

    @Override
    public String getUrlDefault(final Delivery pDelivery, final int pItemPosition) {
        return TrackingUrlBuilder.build(pDelivery, pItemPosition, true, false,
                                        new StringBuilder("https://tracking.asendia.com/tracking/"));
    }

    @Override
    public String getUrl(final Delivery pDelivery, final int pDetail, final String pTrackingNumber) {
        // The tracking number is not part of this URL. It travels in the body from getRequestBody,
        // so every delivery and item shares this endpoint.
        return "https://tracking.asendia.com/alliot/items/references";
    }

    @Override
    public HashMap<String, String> getHeaders(final String pTrackingNumber, final Delivery pDelivery, final int pItemPosition) {
        final HashMap<String, String> headers = new HashMap<>(2);

        // Only the language code of the default locale is sent, such as "de" for a German locale,
        // not a full tag such as "de-DE".
        final Locale locale = Locale.getDefault();
        final String language = locale.getLanguage();

        headers.put("Accept-Language", language);
        // The Referer is the public tracking page that getUrlDefault builds for the same item.
        headers.put("Referer", getUrlDefault(pDelivery, pItemPosition));

        return headers;
    }

    @Override
    public RequestBody getRequestBody(final Delivery pDelivery, final int pItemPosition, final String pTrackingNumber) {
        // JSON body: {"criteria":["<tracking number>",""],"shipped":false}
        final String data = TrackingUrlBuilder.build(pDelivery, pItemPosition, false, false,
                                                               new StringBuilder("{\"criteria\":[\""),
                                                               "\",\"\"],\"shipped\":false}");

        // The composed string is sent as a JSON request body, using the media type from
        // HttpDefaults.
        return RequestBody.create(data, HttpDefaults.JSON);
    }

    @Override
    public void onResponse(final String pHtml, final Delivery pDelivery, final int pItemPosition,
                           final ParseCallback<?, ?, ?> pParseCallback) {
        try {
            final JSONArray jsonContainer = new JSONArray(pHtml);

            // An empty array means the service found nothing, so no status is added. If several
            // items come back, only the first is read.
            if (jsonContainer.length() < 1) {
                return;
            }

            final JSONObject item = jsonContainer.getJSONObject(0);
            // optJSONArray gives null instead of throwing when "events" is missing, so an item
            // without history ends parsing quietly.
            final JSONArray events = item.optJSONArray("events");
            if (events == null) {
                return;
            }

            for (int i = 0; i < events.length(); ++i) {
                final JSONObject event = events.getJSONObject(i);

                final long dateMilli = event.optLong("date");
                final String label = JsonUtils.getString(event, "translatedLabel");
                final JSONObject location = event.optJSONObject("location");
                // Without a "location" object the status gets a null detail.
                final String details = location != null ? TextUtils.clean(JsonUtils.getString(location, "name")) : null;

                addStatusParams(dateMilli == 0 ? null : new Date(dateMilli), label, details, pDelivery.getId(), pItemPosition, false, true);
            }

        } catch (final JSONException e) {
            // Each event is added as soon as it is read, so statuses added before a malformed
            // event stay in place when this exception ends the loop.
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
    }

    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
        // Both substrings must appear. Any other URL leaves the delivery untouched.
        if (!pUrl.contains("tracking.asendia.com") || !pUrl.contains("tracking/")) {
            return;
        }

        // substringBefore cuts the extracted value at its first slash, so "AB123/details" keeps
        // only "AB123". A value without a slash is kept whole.
        final String trackingId = StringUtils.substringBefore(extractDecoded(pUrl, "tracking/", "%2C", false), "/");
        pDelivery.set(Delivery.TRACKING_ID, trackingId);
    }

}
