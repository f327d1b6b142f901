/*
 * Queries a JSON tracking API for a shipment. Its events become statuses and its delivery mode
 * becomes a Service detail, and tracking ids are also read from links. fetchBody first loads the
 * public tracking page through the same cookie jar. getHeaders sends that page as the Referer, so
 * the API call follows a page visit. The device language selects the locale sent with the API
 * request.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import tasks.ParseCallback;

import json.JsonUtils;

import java.util.HashMap;
import java.util.Locale;

import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import org.apache.commons.lang3.StringUtils;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

public class PostFR extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    public PostFR() {
    }

    @Override
    public int getStringId() {
        return R.string.DisplayPostFR;
    }

    @Override
    public String getUrl(final Delivery pDelivery, final int pNotificationId, final String pEmailAddress) {
        // Maps the device language to one of five locale tags. Any other language, for example
        // "pt", requests "en_GB".
        String language;
        switch (Locale.getDefault().getLanguage()) {
            case "de":
                language = "de_DE";
                break;
            case "es":
                language = "es_ES";
                break;
            case "fr":
                language = "fr_FR";
                break;
            case "it":
                language = "it_IT";
                break;
            case "nl":
                language = "nl_NL";
                break;
            default:
                language = "en_GB";
                break;
        }
        // The id is the last path segment, and lang selects the language of the event labels in
        // the reply.
        return "https://api.laposte.fr/ssu/v1/suivi-unifie/idship/" + TrackingNumbers.getTrackingId(pDelivery, pNotificationId, true, false) + "?lang=" + language;
    }

    @Override
    public HashMap<String, String> getHeaders(final String pTrackingNumber, final Delivery pDelivery, final int pNotificationIndex) {
        // Sized for the two headers put below.
        final HashMap<String, String> headers = new HashMap<>(2);
        headers.put("Accept", "application/json");
        // The Referer is the public page for the same id, which fetchBody loads just before the
        // API call.
        headers.put("Referer", getUrlDefault(pDelivery, pNotificationIndex));
        return headers;
    }

    @Override
    public void onResponse(final String pResponse, final Delivery pDelivery, final int pNotificationId, final ParseCallback<?, ?, ?> pCallback) {
        try {
            final JSONObject jsonResponse = new JSONObject(pResponse);

            final JSONObject shipment = jsonResponse.optJSONObject("shipment");
            if (shipment == null) {
                // A reply without a "shipment" object adds nothing.
                return;
            }

            final JSONArray events = shipment.optJSONArray("event");
            if (events != null) {
                // Events are handed to addStatusParams from last to first.
                for (int i = events.length() - 1; i >= 0; --i) {
                    final JSONObject event = events.getJSONObject(i);
                    final String date = JsonUtils.getString(event, "date");
                    final String info = TextUtils.clean(JsonUtils.getString(event, "label"));
                    final String location = JsonUtils.getString(event, "siteName");
                    // The pattern carries no zone and no fractional seconds.
                    addStatusParams(DateParser.parse("yyyy-MM-dd'T'HH:mm:ss", date), info, location, pDelivery.getId(), pNotificationId, false, true);
                }
            }

            final JSONObject contextData = shipment.optJSONObject("contextData");
            if (contextData != null) {
                final String deliveryMode = JsonUtils.getString(contextData, "deliveryMode");
                // isNotEmpty is false for both null and "", so a missing or empty delivery mode
                // adds no Service detail.
                if (StringUtils.isNotEmpty(deliveryMode)) {
                    addDetail(R.string.Service, TextUtils.clean(deliveryMode), pDelivery, pNotificationId);
                }
            }
        } catch (final JSONException e) {
            // A malformed reply stops parsing here, and statuses already passed on are not
            // withdrawn.
            Logger.get(Deliveries.getAppContext()).error(getName(), "JSONException", e);
        }
    }

    @Override
    public int getId() {
        return R.string.PostFR;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostFR;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerPostFrTextColor;
    }

    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
        // Only laposte.fr links are read. "id=" is tested before "code=", so a link containing
        // both takes the id parameter.
        if (pUrl.contains("laposte.fr")) {
            if (pUrl.contains("id=")) {
                final String trackingId = extractUrlParam(pUrl, "id", false);
                pDelivery.set(Delivery.TRACKING_ID, trackingId);
            } else if (pUrl.contains("code=")) {
                final String trackingId = extractUrlParam(pUrl, "code", false);
                pDelivery.set(Delivery.TRACKING_ID, trackingId);
            }
        }
    }

    @Override
    public String fetchBody(final String url, final RequestBody request, final String urlIdentifier, final String referrer, final boolean useImportId, final HashMap<String, String> headers, final CookieJar ctx, final Delivery pDelivery, final int pNotificationIndex, final ParseCallback<?, ?, ?> pCallback) {
        // Load the tracking page first
        fetchCached(getUrlDefault(pDelivery, pNotificationIndex), null, null, false, null, true, pDelivery, pNotificationIndex, ctx);

        return super.fetchBody(url, request, urlIdentifier, referrer, useImportId, headers, ctx, pDelivery, pNotificationIndex, pCallback);
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostFrBackgroundColor;
    }

    @Override
    public String getUrlDefault(final Delivery pDelivery, final int pNotificationId) {
        // This page serves as the link shown for the delivery, the Referer header and the page
        // preloaded in fetchBody.
        return "https://www.laposte.fr/outils/suivre-vos-envois?code=" + TrackingNumbers.getTrackingId(pDelivery, pNotificationId, true, false);
    }

}
