/*
 * Tracks UK Hermes parcels through a chain of requests inside fetchBody. An API key is taken from
 * a public script and cached, and a search request turns the tracking number into a unique id. A
 * parcel request is then made by that id and postcode, and tracking point descriptions are loaded
 * once into trackingPointTexts. onResponse depends on those descriptions: it maps each event's
 * tracking point code to its text, fills in time window placeholders and adds service details.
 * Each access to the shared description object synchronizes on that object, so concurrent fetches
 * fill it only once.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;

import json.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import storage.DeliveryDetailStore;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.Config;
import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.CookieJar;
import okhttp3.RequestBody;

import tasks.ParseCallback;

public class HermesCoUk extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();
    /**
     * Holds description texts keyed by tracking point code, with every "_" plus four-digit segment
     * replaced by "_DYNAMIC". fetchBody fills it and onResponse reads it.
     */
    public final JSONObject trackingPointTexts = new JSONObject();

    @Override
    public int getId() {
        return R.string.HermesCoUk;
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
    public String getUrlDefault(Delivery delivery, int position) {
        // This is the user-facing page; getUrl gives the search endpoint that fetchBody calls
        // first.
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("https://www.myhermes.co.uk/track.html#/parcel/"));
    }

    @Override
    public String getUrl(Delivery delivery, int position, String language) {
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("https://api.hermesworld.co.uk/enterprise-tracking-api/v1/parcels/search/"));
    }

    @Override
    public String fetchBody(final String url, final RequestBody httpRequest, final String httpMethod, final String postData,
                            final boolean saveCookies, final HashMap<String, String> headers,
                            final CookieJar requestContext, final Delivery d, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        // Check if we've already got the API key
        if (!isCacheValid()) {
            // We haven't got an API key or it's too old...let's get one
            String newApiKey = super.fetchBody("https://resources.hermescloud.co.uk/global/main.min.js", null, httpMethod, postData, false, null, requestContext, d, position, parseCallback);
            // The key is the quoted value after "searchApiKey:" that follows "prod:" in the
            // script. It is kept in the inherited responseBody, and responseTime is stamped only
            // when the extracted key is non-empty.
            if (StringUtils.isNotEmpty(newApiKey)) {
                newApiKey = StringUtils.substringAfter(newApiKey, "prod:");
                newApiKey = StringUtils.substringAfter(newApiKey, "searchApiKey:");
                newApiKey = StringUtils.substringBetween(newApiKey, "\"", "\"");
                responseBody = newApiKey;
                if (StringUtils.isNotEmpty(responseBody)) {
                    responseTime = System.currentTimeMillis();
                }
            }
        }

        // Fallback if it was not possible to fetch from main.min.js at runtime
        if (StringUtils.isEmpty(responseBody)) {
            responseBody = "API_KEY_PLACEHOLDER";
        }

        final HashMap<String, String> newHeaders = new HashMap<>(1);
        // Every API request below sends the key in the apiKey header.
        newHeaders.put("apiKey", responseBody);

        // Get the tracking ID, unique ID
        final String uId = StringUtils.substringBetween(super.fetchBody(url, httpRequest, httpMethod, postData, saveCookies, newHeaders, requestContext, d, position, parseCallback), "[\"", "\"");

        // No UID could be generated for this tracking ID
        if (StringUtils.isEmpty(uId)) {
            return "";
        }

        // Get the actual data
        String trackingData = super.fetchBody(TextUtils.join("https://api.hermesworld.co.uk/enterprise-tracking-api/v1/parcels/?uniqueIds=" + uId,
                TrackingNumbers.getPostCode(d, position, true, false), "&postcode="), httpRequest, httpMethod, postData, saveCookies, newHeaders, requestContext, d, position, parseCallback);

        // No data could be generated for this tracking ID
        if (StringUtils.isEmpty(trackingData)) {
            return "";
        }

        // Let's also get the tracking point descriptions if needed
        synchronized (trackingPointTexts) {
            // Descriptions load only while the object is empty. A failed fetch or parse returns
            // "", so no tracking data is passed on.
            if (trackingPointTexts.length() < 1) {
                final String pointsUrl = Config.getString("getFinalUrl") + "&p=" + TextUtils.encode(getName()) + "&r=tracking-points.js";
                String tracingPoints = super.fetchBody(pointsUrl, null, httpMethod, postData, false, null, requestContext, d, position, parseCallback);
                // The script assigns the array to a variable, so everything after the first "=" is
                // trimmed and parsed as JSON.
                tracingPoints = StringUtils.substringAfter(tracingPoints, "=");
                tracingPoints = StringUtils.strip(tracingPoints);
                if (StringUtils.isEmpty(tracingPoints)) {
                    return "";
                }
                try {
                    final JSONArray tpArray = new JSONArray(tracingPoints);
                    JSONObject tpObject;
                    String code, desc;
                    for (int i = 0; i < tpArray.length(); ++i) {
                        tpObject = tpArray.getJSONObject(i);
                        code = JsonUtils.getString(tpObject, "code");
                        desc = JsonUtils.getString(tpObject, "desc");
                        if (StringUtils.isNoneEmpty(code, desc)) {
                            // Codes are normalised so that, for example, "OUT_0800_1200" is stored
                            // as "OUT_DYNAMIC_DYNAMIC" and matches any time window.
                            trackingPointTexts.put(code.replaceAll("_[0-9]{4}", "_DYNAMIC"), desc);
                        }
                    }
                } catch (final JSONException e) {
                    Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
                    return "";
                }
            }
        }


        return trackingData;
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {

        String timestamp;
        synchronized (trackingPointTexts) {
            // Without descriptions, no status is added for this response.
            if (trackingPointTexts.length() < 1) {
                // No tracking point texts were loaded
                return;
            }
        }
        try {
            final List<DeliveryDetail> details = DeliveryDetailStore.load(delivery.getId(), position, false);
            JSONObject statusJSON;
            final JSONObject mainJson = new JSONObject(response);
            final JSONArray trackingInfo = mainJson.optJSONArray("results");
            if (trackingInfo == null) {
                return;
            }
            for (int i = 0; i < trackingInfo.length(); i++) {
                final JSONObject trackingPackage = trackingInfo.getJSONObject(i);
                if ((statusJSON = trackingPackage.optJSONObject("service")) != null) {
                    // Each result package adds its serviceType as a Service detail, merged against
                    // the details loaded once before the loop.
                    final DeliveryDetail serviceDetail = DeliveryDetailStore.create(delivery.getId(), position, R.string.Service, JsonUtils.getString(statusJSON, "serviceType"));
                    addOrMergeDetail(serviceDetail, delivery, details);
                }

                final JSONArray eventsArray = trackingPackage.getJSONArray("trackingEvents");
                for (int n = 0; n < eventsArray.length(); n++) {
                    statusJSON = eventsArray.getJSONObject(n);
                    timestamp = JsonUtils.getString(statusJSON, "dateTime");
                    String pointDescription = null;
                    if ((statusJSON = statusJSON.optJSONObject("trackingPoint")) != null) {
                        final String pCode = JsonUtils.getString(statusJSON, "trackingPointCode");
                        if (StringUtils.isNotEmpty(pCode)) {
                            // The code is normalised the same way as the stored keys before
                            // lookup.
                            pointDescription = JsonUtils.getString(trackingPointTexts, pCode.replaceAll("_[0-9]{4}", "_DYNAMIC"));
                            if (StringUtils.isNotEmpty(pointDescription)) {
                                // Insert delivery time boundaries
                                final Matcher codeTimeMatcher = Pattern.compile(".*(_[0-9]{4}).*(_[0-9]{4}).*").matcher(pCode);
                                if (codeTimeMatcher.matches()) {
                                    final String fromTime = formatTime(codeTimeMatcher.group(1), "00:00");
                                    final String toTime = formatTime(codeTimeMatcher.group(2), "24:00");
                                    pointDescription = pointDescription.replace("{{fromTime}}", fromTime).replace("{{toTime}}", toTime);
                                }
                            }
                        }
                    }
                    // A trailing "Z" gets "+0000" appended because the pattern reads "Z" as a
                    // literal and then expects a numeric offset; for example "…T10:15:30Z" becomes
                    // "…T10:15:30Z+0000".
                    if (StringUtils.endsWith(timestamp, "Z")) {
                        timestamp += "+0000";
                    }
                    // Events with no matching description are still added, with a null status
                    // text.
                    addStatusParams(DateParser.parse("y-M-d'T'H:m:s'Z'Z", timestamp), pointDescription, null, delivery.getId(), position, false, true);
                }
            } // end for (trackingInfo)
        } catch (final JSONException e) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
    }


    public final String formatTime(final String time, final String defaultString) {
        // Takes characters 1–2 and 3–4 of a "_hhmm" segment, so "_0930" gives "09:30"; a null
        // segment yields the given default.
        return (time == null) ? defaultString : StringUtils.substring(time, 1, 3) + ":" + StringUtils.substring(time, 3, 5);
    }


    @Override
    public void onUrlDetected(final Delivery d, final String url) {
        String trackingId;
        // A trackingNumber parameter wins over a "parcel/" path segment, which runs up to the next
        // "/".
        if (StringUtils.containsAny(url, "hermesworld.com", "myhermes.co.uk")) {
            if (url.contains("trackingNumber=")) {
                trackingId = extractUrlParam(url, "trackingNumber", false);
                d.set(Delivery.TRACKING_ID, trackingId);
            } else if (url.contains("parcel/")) {
                trackingId = extractDecoded(url, "parcel/", "/", false);
                d.set(Delivery.TRACKING_ID, trackingId);
            }
        }
    }
}
