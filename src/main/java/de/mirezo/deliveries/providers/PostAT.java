/*
 * Tracks Austrian Post shipments through a public GraphQL endpoint. getRequestBody posts a query
 * that carries the tracking number, and onResponse reads the first shipment in the reply. The
 * estimated delivery window is stored as the estimated date and may also become a status line.
 * Dimensions and weight become details, and each shipment event becomes a status. getHeaders sends
 * the public tracking page from getUrlDefault as Referer, and onUrlDetected pulls a tracking
 * number out of pasted post.at links.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;


import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.network.HttpDefaults;

import json.JsonUtils;

import java.util.HashMap;
import java.util.List;

import language.LanguageChecker;

import storage.DeliveryDetailStore;
import storage.StatusFactory;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import helpers.DateParser;
import helpers.ResourceText;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import okhttp3.RequestBody;
import okhttp3.OkHttpClient;

public class PostAT extends Provider {

    /**
     * Parcelable creator, kept as the public static CREATOR field that the Android Parcelable
     * contract looks up.
     */
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId() {
        return R.string.DisplayPostAT;
    }

    @Override
    public String getUrl(Delivery delivery, int position, String language) {
        // The endpoint is fixed for every delivery because the tracking number travels in the
        // request body built by getRequestBody, not in the URL.
        return "https://api.post.at/sendungen/sv/graphqlPublic";
    }

    @Override
    public HashMap<String, String> getHeaders(String language, Delivery delivery, int position) {
        final HashMap<String, String> headers = new HashMap<>(1);
        // The Referer is the public tracking page for this delivery, so it carries the same
        // tracking number as the query.
        headers.put("Referer", getUrlDefault(delivery, position));
        return headers;
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int position,
                           final ParseCallback<?, ?, ?> callback) {
        // Read once, before the event loop, to decide whether the English event text is tried
        // first.
        final boolean hasLanguageDe = LanguageChecker.isLanguage("de");
        try {
            // If the response has no data object, or the sendung array is missing or empty, the
            // method returns without storing any date, detail or status.
            final JSONObject data = new JSONObject(response).optJSONObject("data");
            if (data == null) {
                return;
            }

            final JSONArray sendungen = data.optJSONArray("sendung");
            if (sendungen == null || sendungen.length() < 1) {
                return;
            }

            // Only the first shipment is used when several are returned.
            final JSONObject sendung = sendungen.getJSONObject(0);
            String estimatedDate = null;
            final JSONObject estimatedDeliveryObject = sendung.optJSONObject("estimatedDelivery");
            if (estimatedDeliveryObject != null) {
                final String startTime = JsonUtils.getString(estimatedDeliveryObject, "startTime");
                final String endTime = JsonUtils.getString(estimatedDeliveryObject, "endTime");
                final String startDate = JsonUtils.getString(estimatedDeliveryObject, "startDate");
                final String endDate = JsonUtils.getString(estimatedDeliveryObject, "endDate");
                // The later bound is preferred for the stored estimated date. endDate is parsed
                // first and startDate is the fallback, so a window from A to B stores B, and a
                // window with only A stores A. If neither parses, no estimated date is set.
                RelativeDate maxDeliveryDate = parseRelativeDateUs("yyyy-MM-dd", endDate);
                if (maxDeliveryDate == null) {
                    maxDeliveryDate = parseRelativeDateUs("yyyy-MM-dd", startDate);
                }

                if (maxDeliveryDate != null) {
                    TrackingNumbers.setEstimatedDate(delivery, position, maxDeliveryDate);
                }

                if (!StringUtils.isAllEmpty(startDate, endDate)) {
                    // A single date is shown if only one is set or both are equal, otherwise a range
                    boolean dateDamaged = false;
                    String date = null;
                    if (StringUtils.isEmpty(startDate)) {
                        date = endDate;
                        dateDamaged = true;
                    } else if (StringUtils.isEmpty(endDate)) {
                        date = startDate;
                        dateDamaged = true;
                    }

                    if (!dateDamaged) {
                        if (StringUtils.equalsIgnoreCase(startDate, endDate)) {
                            date = startDate;
                            dateDamaged = true;
                        } else {
                            date = startDate + " - " + endDate;
                        }
                    }

                    // Start and end time are joined with a dash; the result can be empty, which
                    // the check below tests.
                    final String timeSuffix = TextUtils.join(startTime, endTime, "-");
                    // dateDamaged marks the single-date case, where one date is missing or both
                    // are equal. Such a date adds nothing beyond the stored estimated date, so its
                    // line is kept only when a time window comes with it. A range from A to B is
                    // always kept, as the label followed by ": A - B" and then the times.
                    if (!dateDamaged || !StringUtils.isEmpty(timeSuffix)) {
                        // The label reuses the estimated-date settings title resource, followed by
                        // the date or range; the time window is then appended after a space.
                        estimatedDate = ResourceText.getString(R.string.SettingsDesignShowEstimatedDateTitle) + ": " + date;
                        estimatedDate = TextUtils.join(estimatedDate, timeSuffix, " ");
                    }
                }
            }

            // Existing details are loaded once so that addOrMergeDetail can compare the dimension
            // and weight entries with the stored ones.
            final List<DeliveryDetail> details = DeliveryDetailStore.load(delivery.getId(), position, false);
            final JSONObject dimensions = sendung.optJSONObject("dimensions");
            if (dimensions != null) {
                final String width = JsonUtils.getString(dimensions, "width");
                final String length = JsonUtils.getString(dimensions, "length");
                final String height = JsonUtils.getString(dimensions, "height");
                // Combines length, then width and height, with " x " separators and a " cm" unit.
                final String dimensionsValue = TextUtils.joinWrapped(length, TextUtils.join(width, height, " x "), " x ", " cm");
                addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Dimensions,
                        dimensionsValue), delivery, details);
            }

            // Weight is recorded in kilograms before the events check, so details are stored even
            // when the response has no events.
            addWeightDetail(JsonUtils.getString(sendung, "weight"), "kg", delivery, position, details);

            // Without an events array the method returns here. No event statuses and no
            // estimated-date line are then added, although the estimated date and the details
            // above are already stored.
            final JSONArray sendungsEvents = sendung.optJSONArray("sendungsEvents");
            if (sendungsEvents == null) {
                return;
            }

            for (int i = 0; i < sendungsEvents.length(); i++) {
                final JSONObject sendungsEvent = sendungsEvents.getJSONObject(i);
                final String timestampStr = JsonUtils.getString(sendungsEvent, "timestamp");
                String statusText = null;
                // On a German device only the German text is used. Otherwise the English text is
                // tried first, and the German text fills in when the English one is empty after
                // cleaning.
                if (!hasLanguageDe) {
                    statusText = TextUtils.clean(JsonUtils.getString(sendungsEvent, "textEn"));
                }

                if (StringUtils.isEmpty(statusText)) {
                    statusText = TextUtils.clean(JsonUtils.getString(sendungsEvent, "text"));
                }

                // Each event becomes a status without a location, with its timestamp parsed down
                // to the minute.
                addStatusParams(DateParser.parse("yyyy-MM-dd'T'HH:mm", timestampStr), statusText, null,
                        delivery.getId(), position, false, true);
            }

            // The estimated-date line is added after all events. Its date is the one
            // StatusFactory.lastDate returns for this delivery and position.
            if (!StringUtils.isEmpty(estimatedDate)) {
                addStatusParams(StatusFactory.lastDate(delivery.getId(), position, false, true),
                        estimatedDate, null, delivery.getId(), position, false, false);
            }
        } catch (JSONException exc) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException",
                    exc);
        }
    }

    @Override
    public int getId() {
        return R.string.PostAT;
    }


    @Override
    public RequestBody getRequestBody(final Delivery delivery, final int position, final String language) {
            // TrackingUrlBuilder places the tracking number between the query prefix and suffix,
            // inside an escaped string literal of a GraphQL query wrapped in JSON. The requested
            // fields include every field that onResponse reads.
            return RequestBody.create(TrackingUrlBuilder.build(delivery, position, false, false,
                    new StringBuilder("{\"query\":\"query {\\n" +
                            "        sendung(sendungsnummer: \\\""), "\\\") {\\n" +
                    "          estimatedDelivery {\\n" +
                    "            startDate\\n" +
                    "            endDate\\n" +
                    "            startTime\\n" +
                    "            endTime\\n" +
                    "          }\\n" +
                    "          dimensions {\\n" +
                    "            height\\n" +
                    "            width\\n" +
                    "            length\\n" +
                    "          }\\n" +
                    "          status\\n" +
                    "          weight\\n" +
                    "          sendungsEvents {\\n" +
                    "            timestamp\\n" +
                    "            status\\n" +
                    "            reasontypecode\\n" +
                    "            text\\n" +
                    "            textEn\\n" +
                    "          }\\n" +
                    "        }\\n" +
                    "      }\"}"
            ), HttpDefaults.JSON);
        }


    @Override
    public void prepareRequest(final OkHttpClient.Builder httpRequestHeaders, final Object extraData) {
        // Lets OkHttp retry the request when the connection fails.
        httpRequestHeaders.retryOnConnectionFailure(true);
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostAT;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerPostAtTextColor;
    }

    @Override
    public String transformUrl(final String trackingId) {
        // Null stays null, and an id without a comma is returned unchanged. Otherwise every "AT"
        // after the last comma becomes "Austria", so "1234,AT" gives "1234,Austria", while the
        // part before that comma is kept as it is.
        if (trackingId == null) {
            return null;
        }

        if (!trackingId.contains(",")) {
            return trackingId;
        }

        // Replaces the country code after the last comma
        return StringUtils.substringBeforeLast(trackingId, ",") + "," + StringUtils.substringAfterLast(trackingId, ",").replace("AT", "Austria");
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // Only post.at links are read. The snr parameter wins over pnum1 when both are present,
        // and a link with neither parameter leaves the delivery unchanged.
        if (url.contains("post.at")) {
            if (url.contains("snr=")) {
                final String tn = extractUrlParam(url, "snr", false);
                delivery.set(Delivery.TRACKING_ID, tn);
            } else if (url.contains("pnum1=")) {
                final String tn = extractUrlParam(url, "pnum1", false);
                delivery.set(Delivery.TRACKING_ID, tn);
            }
        }
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostAtBackgroundColor;
    }

    @Override
    public String getUrlDefault(Delivery delivery, int position) {

        // Public tracking page, using the German path on a German device and the English path
        // otherwise, with the tracking number appended after snr=.
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("https://www.post.at/").append(LanguageChecker.isLanguage("de") ? "sv/sendungssuche" : "en/sv/track-and-trace-search").append("?snr="));
    }


}
