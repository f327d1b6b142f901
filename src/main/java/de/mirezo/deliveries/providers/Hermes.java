/*
 * Reads Hermes Germany's parcel-details JSON into statuses, an estimated delivery date, and sender
 * and recipient details. onResponse prefers the parcelHistory array and falls back to the single
 * current status when that array is missing or empty. It then adds a forecast line and merges the
 * sender and recipient into the delivery's stored details. readString treats empty and "***"
 * values as missing, and stripSeconds shortens forecast times; onUrlDetected recognises several
 * Hermes link forms and copies the tracking number onto the delivery.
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

import json.JsonUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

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

public class Hermes extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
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
        // This is the web page shown to the user; getUrl below points at the JSON API that
        // onResponse parses.
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("https://www.myhermes.de/empfangen/sendungsverfolgung/sendungsinformation/#"));
    }

    @Override
    public String getUrl(Delivery delivery, int position, String language) {
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("https://api.my-deliveries.de/tnt/parcelservice/parceldetails/"));
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        final List<DeliveryDetail> deliveryDetails;
        try {
            final JSONObject responseJson = new JSONObject(response);
            final JSONArray statusJson = responseJson.optJSONArray("parcelHistory");
            JSONObject jsonObject, textJson, addressJson, atgJson;
            String timestamp, status, location;
            DeliveryDetail deliveryDetail;
            Date customDelivery;
            if (statusJson != null) {
                // History entries are read from last to first. Each status text uses
                // statusHistoryText and falls back to statusHistoryShortText when that is empty or
                // "***".
                for (int i = statusJson.length() - 1; i >= 0; i--) {
                    jsonObject = statusJson.getJSONObject(i);
                    timestamp = readString(jsonObject, "timestamp");
                    customDelivery = DateParser.parse("yyyy-MM-dd'T'HH:mm", timestamp);
                    status = readString(jsonObject, "statusHistoryText");
                    status = StringUtils.isEmpty(status) ? readString(jsonObject, "statusHistoryShortText") : status;
                    addStatusParams(customDelivery, status, null, delivery.getId(), position, false, true);
                }
            }
            // The current status is used only when no history entry exists, so it never repeats a
            // history entry.
            if (statusJson == null || statusJson.length() < 1) {
                jsonObject = responseJson.optJSONObject("status");
                if (jsonObject != null) {
                    timestamp = readString(jsonObject, "timestamp");
                    customDelivery = DateParser.parse("yyyy-MM-dd'T'HH:mm", timestamp);
                    textJson = jsonObject.optJSONObject("text");
                    if (textJson != null) {
                        status = readString(textJson, "longText");
                        // longText is preferred; shortText is used when longText is missing, empty
                        // or "***".
                        status = StringUtils.isEmpty(status) ? readString(textJson, "shortText") : status;
                        addStatusParams(customDelivery, status, null, delivery.getId(), position, false, false);
                    }
                }
            }
            jsonObject = responseJson.optJSONObject("forecast");
            if (jsonObject != null) {
                status = readString(jsonObject, "deliveryDate");
                // Without a parseable deliveryDate, neither the estimated date nor the forecast
                // line is set.
                final RelativeDate customDate = parseRelativeDateUs("yyyy-MM-dd", status);
                if (customDate != null) {
                    TrackingNumbers.setEstimatedDate(delivery, position, customDate);
                    status = stripSeconds(readString(jsonObject, "deliveryTimeFrom"));
                    location = stripSeconds(readString(jsonObject, "deliveryTimeTo"));
                    // The forecast line needs both ends of the time window; with only one end,
                    // only the estimated date is stored.
                    if (StringUtils.isNoneEmpty(status, location)) {
                        // Example: a Monday date with a window from "10:00:00" to "12:00:00" gives
                        // "<title>: Monday, <relative date>, 10:00 - 12:00", with the weekday name
                        // taken from the default locale.
                        final String customDayString = DateParser.formatFor("EEEE", Locale.getDefault()).format(customDate)
                                + ", " + DateParser.formatRelative(Deliveries.getContext(), customDate, 3, false, false);
                        location = TextUtils.join(status, location, " - ");
                        status = ResourceText.getString(R.string.SettingsDesignShowEstimatedDateTitle) + ": " + customDayString;
                        status = TextUtils.join(status, location, ", ");
                        // The forecast line gets its date from StatusFactory.lastDate rather
                        // than from the response.
                        addStatusParams(StatusFactory.lastDate(delivery.getId(), position, false, true), status, null, delivery.getId(), position, false, false);
                    }
                }
            }

            // Stored details are loaded once, so the sender and recipient merges both compare
            // against the same list.
            deliveryDetails = DeliveryDetailStore.load(delivery.getId(), position, false);
            atgJson = responseJson.optJSONObject("atg");
            if (atgJson != null) {
                status = readString(atgJson, "companyName");
                // The sender detail carries atg.companyName; a missing or "***" name gives a null
                // value.
                deliveryDetail = DeliveryDetailStore.create(delivery.getId(), position, R.string.Sender, status);
                addOrMergeDetail(deliveryDetail, delivery, deliveryDetails);
            }

            addressJson = responseJson.optJSONObject("address");
            if (addressJson != null) {
                status = readString(addressJson, "firstName");
                location = readString(addressJson, "lastName");
                // The recipient name is the first and last name joined by a space. The street line
                // is the street and house number joined the same way, and formatAddress then
                // combines both with the zip code and city.
                status = TextUtils.join(status, location, " ");
                location = readString(addressJson, "street");
                String number = readString(addressJson, "houseNumber");
                location = TextUtils.join(location, number, " ");
                final String zipCode = readString(addressJson, "zipCode");
                final String city = readString(addressJson, "city");
                status = formatAddress(status, location, null, zipCode, city, null, null);
                deliveryDetail = DeliveryDetailStore.create(delivery.getId(), position, R.string.Recipient, status);
                addOrMergeDetail(deliveryDetail, delivery, deliveryDetails);
            }
        } catch (final JSONException e) {
            // A JSON error is logged and stops parsing; statuses and details added earlier remain.
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
    }

    /**
     * Returns the string for the key, or null when it is empty or exactly "***", so callers handle
     * all three cases with one emptiness check.
     */
    public final String readString(final JSONObject jsonObject, final String key) {
        final String value = JsonUtils.getString(jsonObject, key);
        return StringUtils.isEmpty(value) || StringUtils.equals(value, "***") ? null : value;
    }

    /**
     * Drops one trailing ":00" from times longer than six characters, so "14:30:00" becomes
     * "14:30". A five-character "14:00" stays as it is, and null or empty input is returned
     * unchanged.
     */
    public final String stripSeconds(String input) {
        if (!StringUtils.isEmpty(input)) {
            final int INPUT_LENGTH = 6;
            if (input.length() > INPUT_LENGTH) {
                if (StringUtils.endsWith(input, ":00")) {
                    input = StringUtils.removeEnd(input, ":00");
                }
            }
        }
        return input;
    }

    @Override
    public void onUrlDetected(final Delivery d, final String url) {
        String trackingId;
        // Only links on these hosts are examined. The parameters are checked in the order shown,
        // and the first one present supplies the tracking id.
        if (StringUtils.containsAny(url, "myhermes.", "hermesworld.com", "hlg.de")) {
            if (url.contains("auftragsNummer=")) {
                trackingId = extractUrlParam(url, "auftragsNummer", false);
                d.set(Delivery.TRACKING_ID, trackingId);
            } else if (url.contains("TrackID=")) {
                trackingId = extractUrlParam(url, "TrackID", false);
                d.set(Delivery.TRACKING_ID, trackingId);
            } else if (url.contains("shipmentID=")) {
                trackingId = extractUrlParam(url, "shipmentID", false);
                d.set(Delivery.TRACKING_ID, trackingId);
            } else if (url.contains("sendungsinformation/#")) {
                // The fragment form takes the decoded text after "sendungsinformation/#" up to the
                // next "/".
                trackingId = extractDecoded(url, "sendungsinformation/#", "/", false);
                d.set(Delivery.TRACKING_ID, trackingId);
            }
        }
    }
}
