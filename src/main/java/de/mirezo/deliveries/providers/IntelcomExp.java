/*
 * Tracks packages through a JSON service whose events carry numeric status codes, and names them
 * with labels scraped from the public tracking page. fetchBody fills statusLabels when it is
 * empty: it loads the page from getUrlDefault, takes the escaped JSON held in a hidden element,
 * and stores French or English labels per code. onResponse ignores responses while that table is
 * empty, then reads status_list under data.result from last to first, turning second-based
 * timestamps into dates. Both methods lock statusLabels, which every call on this instance shares.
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

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import language.LanguageChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;


import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

public class IntelcomExp extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();
    /**
     * Code-to-label table keyed by the status code as a decimal string. It is a JSONObject so that
     * the lookup in onResponse goes through JsonUtils.getString.
     */
    public final JSONObject statusLabels = new JSONObject();

    @Override
    public int getId() {
        return R.string.IntelcomExp;
    }

    @Override
    public int getAltId() {
        return R.string.ShortIntelcomExp;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerIntelcomExpTextColor;
    }

    @NonNull
    @Override
    public String getUrl(final Delivery delivery, final int position, @Nullable final String details) {
        // The tracking number sits between the service path and a trailing slash.
        return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("https://intelcom.ca/cfworker/tracking/"), "/");
    }

    @NonNull
    @Override
    public String getUrlDefault(final Delivery delivery, final int position) {
        // The public page path is chosen through LanguageChecker: the French path when it reports
        // "fr", the English path otherwise.
        return TrackingUrlBuilder.build(delivery, position,
                true, false,
                new StringBuilder("https://intelcom.ca/").append(LanguageChecker.isLanguage("fr") ? "fr/suivre-un-colis" : "en/track-your-package").append("/?tracking-id="));
    }

    @Override
    public void onResponse(@NonNull final String response, final Delivery delivery,
            final int position, @NonNull final ParseCallback<?, ?, ?> callback) {
        synchronized (statusLabels) {
            // Without labels no event could be named, so the response is ignored entirely. The
            // lock guards only this size check, not the lookups below.
            if (statusLabels.length() < 1) {
                return;
            }
        }
        try {
            final JSONObject json = new JSONObject(response);
            final JSONObject data = json.optJSONObject("data");
            if (data == null) {
                return;
            }
            final JSONObject result = data.optJSONObject("result");
            if (result == null) {
                return;
            }
            // Each level, data, result and status_list, is optional. A missing one means nothing
            // is added and nothing is logged.
            final JSONArray list = result.optJSONArray("status_list");
            if (list == null) {
                return;
            }
            // iterate over statuses
            for (int i = list.length() - 1; i >= 0; i--) {
                final JSONObject status = list.getJSONObject(i);
                final String timestamp = JsonUtils.getString(status, "timestamp");
                // Events without a timestamp are skipped.
                if (!StringUtils.isEmpty(timestamp)) {
                    final Date eventDate;
                    try {
                        // The timestamp is in seconds while Date takes milliseconds; for example,
                        // "1700000000" becomes 1700000000000 ms. A non-numeric value skips just
                        // this event.
                        eventDate = new Date(Long.parseLong(timestamp) * 1000L);
                    } catch (final NumberFormatException e) {
                        continue;
                    }

                    // The numeric status becomes its string key, for example 12 becomes "12", to
                    // match the keys stored by fetchBody. A missing status field gives optInt's
                    // default of 0.
                    final String event = JsonUtils.getString(statusLabels, "" + status.optInt("status"));
                    addStatusParams(eventDate, event, null, delivery.getId(), position, false, true);
                }
            }
        } catch (final JSONException e) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
    }

    @Override
    public String fetchBody(@NonNull final String url, @Nullable final RequestBody requestBody, @Nullable final String contentEncoding,
            @Nullable final String expectedContentType, final boolean supportsETag, @Nullable final HashMap<String, String> additionalHeaders,
            @Nullable final CookieJar context, @NonNull final Delivery delivery,
            final int position, @NonNull final ParseCallback<?, ?, ?> callback) {
        synchronized (statusLabels) {
            if (statusLabels.length() < 1) {
                // The label page is fetched without a request body and without the caller's
                // additional headers.
                final String binaryString = super.fetchBody(getUrlDefault(delivery, position), null, contentEncoding, expectedContentType, supportsETag, null, context, delivery, position, callback);
                // The labels sit as escaped text inside a hidden div. They are cut out, unescaped
                // and trimmed before being parsed as JSON. An empty result returns an empty body,
                // and no tracking request follows.
                final String responseString = StringUtils.substringBetween(binaryString, "js-tracking-codes hidden\">", "</div>");
                final String statusPageString = StringUtils.trim(TextUtils.unescape(responseString));
                if (StringUtils.isEmpty(statusPageString)) {
                    return "";
                }
                final String topSuffix;
                // Label language here follows Locale.getDefault, not LanguageChecker: "_fr" for
                // French and "_en" for any other language, giving keys such as short_label_fr and
                // long_label_fr.
                if ("fr".equals(Locale.getDefault().getLanguage())) {
                    topSuffix = "_fr";
                } else {
                    topSuffix = "_en";
                }

                // Logic to parse this response tree
                try {
                    final JSONObject json = new JSONObject(statusPageString);
                    String key;
                    for (final Iterator<?> iterator = json.keys(); iterator.hasNext(); ) {
                        key = (String) iterator.next();
                        // Entries whose value is not a JSON object are skipped.
                        final JSONObject statusJson = json.optJSONObject(key);
                        if (statusJson == null) {
                            continue;
                        }
                        final String status = TextUtils.join(JsonUtils.getString(statusJson, "short_label" + topSuffix),
                                JsonUtils.getString(statusJson, "long_label" + topSuffix), "\n");
                        // Only entries with both a non-empty key and a non-empty joined label are
                        // stored.
                        if (StringUtils.isNoneEmpty(key, status)) {
                            statusLabels.put(key, status);
                        }
                    }
                } catch (final JSONException e) {
                    // A parse failure returns an empty body, so no tracking request is sent.
                    Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
                    return "";
                }
            }
        }
        // After the label step, the tracking request is sent with the caller's original arguments.
        return super.fetchBody(url, requestBody, contentEncoding, expectedContentType, supportsETag, additionalHeaders, context, delivery, position, callback);
    }
}
