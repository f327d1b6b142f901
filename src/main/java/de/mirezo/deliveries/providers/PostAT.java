package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.activity.result.c_2;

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

import database.DeliveryDetailStore;
import database.StatusFactory;
import database.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.b_2;
import util.DateParser;
import util.ResourceText;
import util.TextUtils;

import builders.DeliveryUrlBuilderWithSuffix;
import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import xd.d0_2;
import xd.z_2;

/**
 * Tracks parcels by querying a GraphQL endpoint with a POST body, while users are sent to a
 * separate web page.
 */
public class PostAT extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId() {
        return R.string.DisplayPostAT;
    }

    @Override
    public String getUrl(Delivery delivery, int position, String language) {
        return "https://api.post.at/sendungen/sv/graphqlPublic";
    }

    @Override
    public HashMap<String, String> getHeaders(String language, Delivery delivery, int position) {
        final HashMap<String, String> headers = new HashMap<>(1);
        // The Referer is the public tracking page for this same parcel, so the request looks like
        // it came from that page.
        headers.put("Referer", getUrlDefault(delivery, position));
        return headers;
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int position,
                           final ParseCallback<?, ?, ?> callback) {
        // Read once before parsing, so every event in this response uses the same language choice.
        final boolean hasLanguageDe = LanguageChecker.isLanguage("de");
        try {
            final JSONObject data = new JSONObject(response).optJSONObject("data");
            if (data == null) {
                return;
            }

            final JSONArray sendungen = data.optJSONArray("sendung");
            // An empty or missing "sendung" array means no parcel was found, and nothing is
            // stored.
            if (sendungen == null || sendungen.length() < 1) {
                return;
            }

            // Only the first match is used, because the query asks for a single tracking number.
            final JSONObject sendung = sendungen.getJSONObject(0);
            String estimatedDate = null;
            final JSONObject estimatedDeliveryObject = sendung.optJSONObject("estimatedDelivery");
            if (estimatedDeliveryObject != null) {
                final String startTime = JsonUtils.optString(estimatedDeliveryObject, "startTime");
                final String endTime = JsonUtils.optString(estimatedDeliveryObject, "endTime");
                final String startDate = JsonUtils.optString(estimatedDeliveryObject, "startDate");
                final String endDate = JsonUtils.optString(estimatedDeliveryObject, "endDate");
                // The end date is tried first so the stored estimate is the latest possible day.
                // The start date is only a fallback.
                RelativeDate maxDeliveryDate = parseRelativeDateUs("yyyy-MM-dd", endDate);
                if (maxDeliveryDate == null) {
                    maxDeliveryDate = parseRelativeDateUs("yyyy-MM-dd", startDate);
                }

                if (maxDeliveryDate != null) {
                    TrackingNumbers.setEstimatedDate(delivery, position, maxDeliveryDate);
                }

                // The text is built only when start and end differ in some way. When both are
                // absent or identical, this whole block is skipped and no estimate text is added.
                if (!b_2.p(startDate, endDate)) {
                    // A single date is shown if only one is set or both are equal, otherwise a range
                    boolean dateDamaged = false;
                    String date = null;
                    if (b_2.r(startDate)) {
                        date = endDate;
                        dateDamaged = true;
                    } else if (b_2.r(endDate)) {
                        date = startDate;
                        dateDamaged = true;
                    }

                    // For example, start "2024-05-02" and end "2024-05-04" give the range
                    // "2024-05-02 - 2024-05-04".
                    if (!dateDamaged) {
                        if (b_2.o(startDate, endDate)) {
                            date = startDate;
                            dateDamaged = true;
                        } else {
                            date = startDate + " - " + endDate;
                        }
                    }

                    final String timeSuffix = TextUtils.join(startTime, endTime, "-");
                    // A single date alone adds no text. It is shown only together with a time
                    // window, while a date range is always shown.
                    if (!dateDamaged || !b_2.r(timeSuffix)) {
                        estimatedDate = ResourceText.getString(R.string.SettingsDesignShowEstimatedDateTitle) + ": " + date;
                        estimatedDate = TextUtils.join(estimatedDate, timeSuffix, " ");
                    }
                }
            }

            // Existing details are loaded first so that the dimensions and weight merge with them
            // instead of being duplicated.
            final List<DeliveryDetail> details = DeliveryDetailStore.getDetails(delivery.getId(), position, false);
            final JSONObject dimensions = sendung.optJSONObject("dimensions");
            if (dimensions != null) {
                final String width = JsonUtils.optString(dimensions, "width");
                final String length = JsonUtils.optString(dimensions, "length");
                final String height = JsonUtils.optString(dimensions, "height");
                // For example, length 30, width 20 and height 10 give "30 x 20 x 10 cm".
                final String dimensionsValue = TextUtils.joinWithSuffix(length, TextUtils.join(width, height, " x "), " x ", " cm");
                addOrMergeDetail(DeliveryDetailStore.createDetail(delivery.getId(), position, R.string.Dimensions,
                        dimensionsValue), delivery, details);
            }

            addWeightDetail(JsonUtils.optString(sendung, "weight"), "kg", delivery, position, details);

            final JSONArray sendungsEvents = sendung.optJSONArray("sendungsEvents");
            // The estimate text is also skipped if the response has no events.
            if (sendungsEvents == null) {
                return;
            }

            for (int i = 0; i < sendungsEvents.length(); i++) {
                final JSONObject sendungsEvent = sendungsEvents.getJSONObject(i);
                final String timestampStr = JsonUtils.optString(sendungsEvent, "timestamp");
                String statusText = null;
                // English text is preferred outside German locales. The German "text" field is
                // used whenever "textEn" is empty.
                if (!hasLanguageDe) {
                    statusText = TextUtils.clean(JsonUtils.optString(sendungsEvent, "textEn"));
                }

                if (b_2.r(statusText)) {
                    statusText = TextUtils.clean(JsonUtils.optString(sendungsEvent, "text"));
                }

                addStatusParams(DateParser.parse("yyyy-MM-dd'T'HH:mm", timestampStr), statusText, null,
                        delivery.getId(), position, false, true);
            }

            // The estimate is shown as an extra status stamped with the latest event date, so it
            // sorts with the newest entry.
            if (!b_2.r(estimatedDate)) {
                addStatusParams(StatusFactory.getLatestDate(delivery.getId(), position, false, true),
                        estimatedDate, null, delivery.getId(), position, false, false);
            }
        } catch (JSONException exc) {
            Logger.getInstance(Deliveries.getContext()).logError(getName(), "JSONException",
                    exc);
        }
    }

    @Override
    public int getId() {
        return R.string.PostAT;
    }


    @Override
    public d0_2 getRequestBody(final Delivery delivery, final int position, final String language) {
            // The tracking number is inserted between the two halves of the query string. It must
            // already be fit to sit inside a JSON string literal, because nothing here escapes it.
            return d0_2.c(DeliveryUrlBuilderWithSuffix.build(delivery, position, false, false,
                    android.support.v4.media.a_2.a("{\"query\":\"query {\\n" +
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
            ), HttpDefaults.MEDIA_TYPE_JSON);
        }


    @Override
    public void prepareRequest(final z_2.a_2 httpRequestHeaders, final Object extraData) {
        // Sets a request flag on the shared request object. The other providers shown here do not
        // set it.
        httpRequestHeaders.f = true;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostAT;
    }

    @Override
    public int getDescriptionId() {
        // The overridden descriptionId returns a text colour, not a string resource.
        return R.color.providerPostAtTextColor;
    }

    @Override
    public String transformUrl(final String trackingId) {
        if (trackingId == null) {
            return null;
        }

        if (!trackingId.contains(",")) {
            return trackingId;
        }

        // Replaces the country code after the last comma
        return b_2.S(trackingId, ",") + "," + b_2.Q(trackingId, ",").replace("AT", "Austria");
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        if (url.contains("post.at")) {
            // "snr" is checked before "pnum1", so a URL carrying both takes "snr".
            if (url.contains("snr=")) {
                final String tn = buildParamString(url, "snr", false);
                delivery.set(Delivery.TRACKING_ID, tn);
            } else if (url.contains("pnum1=")) {
                final String tn = buildParamString(url, "pnum1", false);
                delivery.set(Delivery.TRACKING_ID, tn);
            }
        }
    }

    @Override
    public int getShortNameId() {
        // The overridden shortNameId returns a colour resource.
        return R.color.providerPostAtBackgroundColor;
    }

    @Override
    public String getUrlDefault(Delivery delivery, int position) {

        // The German page path depends on the device language, but the tracking parameter "snr"
        // stays the same for both.
        return TrackingUrlBuilder.build(delivery, position, true, false,
                c_2.a("https://www.post.at/", LanguageChecker.isLanguage("de") ? "sv/sendungssuche" : "en/sv/track-and-trace-search", "?snr="));
    }


}
