/*
 * Tracks parcels through the Pitney Bowes tracking JSON API. getUrl appends the tracking id to the
 * API path and getUrlDefault appends it to the browser page path. onResponse walks each entry of
 * trackingDataResponseList and turns service, sender, recipient and weight into delivery details.
 * It also turns each scan event, plus the current status, into a dated status with a location.
 * formatAddress condenses a JSON address into one line and serves both the details and the event
 * locations. onUrlDetected takes the id from the path segment after the host.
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

import java.util.Date;
import java.util.List;

import storage.DeliveryDetailStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;


import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

public class PitneyBowes extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.PitneyBowes;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPitneyBowes;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerPitneyBowesTextColor;
    }

    @Override
    public boolean isAcs() {
        return true;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public String getUrl(Delivery pDelivery, int pIndex, String pLocale) {
        return TrackingUrlBuilder.build(pDelivery, pIndex, true, false, new StringBuilder("https://tracking.pb.com/api/"));
    }

    @Override
    public String getUrlDefault(Delivery pDelivery, int pIndex) {
        return TrackingUrlBuilder.build(pDelivery, pIndex, true, false, new StringBuilder("https://tracking.pb.com/"));
    }

    @Override
    public void onResponse(String pResponse, Delivery pDelivery, int pIndex, ParseCallback<?, ?, ?> pParseCallback) {
        try {
            // optJSONArray returns null when the key is absent or is not an array, so such a
            // response adds nothing. Malformed JSON throws and is logged by the catch below.
            final JSONArray trackingDataResponseList = new JSONObject(pResponse).optJSONArray("trackingDataResponseList");
            if (trackingDataResponseList != null && trackingDataResponseList.length() >= 1) {
                // Loaded once per response and shared by every addOrMergeDetail call across all
                // entries.
                final List<DeliveryDetail> details = DeliveryDetailStore.load(pDelivery.getId(), pIndex, false);
                for (int i = 0; i < trackingDataResponseList.length(); ++i) {
                    final JSONObject tracking = trackingDataResponseList.getJSONObject(i);

                    // Для перевозчиков FDR и PBS записи пропускаются
                    final String carrier = JsonUtils.getString(tracking, "carrier");
                    if (!StringUtils.equalsAny(carrier, "FDR", "PBS")) {
                        String detailValue = JsonUtils.getString(tracking, "service");
                        addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pIndex, R.string.Service, detailValue), pDelivery, details);

                        detailValue = formatAddress(tracking.optJSONObject("sendersAddress"));
                        addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pIndex, R.string.Sender, detailValue), pDelivery, details);

                        detailValue = formatAddress(tracking.optJSONObject("destinationAddress"));
                        addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pIndex, R.string.Recipient, detailValue), pDelivery, details);

                        final JSONObject size = tracking.optJSONObject("size");
                        if (size != null) {
                            // optDouble yields NaN when weight is missing or not numeric, and the
                            // next check filters that case out.
                            final double value = size.optDouble("weight");
                            if (!Double.isNaN(value)) {
                                final String unit = size.optString("weightUnit");
                                if (StringUtils.isNotEmpty(unit)) {
                                    // A weight is stored only when a unit is present. It is passed
                                    // with a factor of 1.0 together with that unit.
                                    addWeightValue(value, 1.0, unit, pDelivery, pIndex, details);
                                }
                            }
                        }

                        // Проверяем на наличие статусов
                        final JSONArray scanHistory = tracking.optJSONArray("scanHistory");
                        if (scanHistory != null) {
                            // Текущий статус добавляется в конец списка и поэтому обрабатывается первым
                            final JSONObject currentStatus = tracking.optJSONObject("currentStatus");
                            if (currentStatus != null) {
                                // This changes the parsed array in place. Nothing else reads the
                                // array after this loop.
                                scanHistory.put(currentStatus);
                            }

                            // Перебираем все статусы в обратном порядке
                            for (int j = scanHistory.length() - 1; j >= 0; --j) {
                                // Читаем все необходимые для статуса данные
                                final JSONObject status = scanHistory.getJSONObject(j);
                                final String statusText = TextUtils.clean(JsonUtils.getString(status, "eventDescription"));
                                String datePart = JsonUtils.getString(status, "eventDate");
                                String timePart = JsonUtils.getString(status, "eventTime");
                                final String statusLocation = formatAddress(status.optJSONObject("eventLocation"));
                                // A missing time becomes midnight, so the date still parses with
                                // the seconds pattern.
                                if (StringUtils.isEmpty(timePart)) {
                                    timePart = "00:00:00";
                                }
                                // A time containing '+' carries an offset, so Z is added to the
                                // pattern. For example, 14:05:00+0100 is parsed with y-M-d
                                // H:m:ssZ, while 14:05:00 uses y-M-d H:m:ss.
                                final boolean hasTimeZone = StringUtils.contains(timePart, "+");
                                final Date dateTime = DateParser.parse("y-M-d H:m:ss" + (hasTimeZone ? "Z" : ""), datePart + " " + timePart);

                                // The event location goes in as the status location. It is null
                                // when the event has no eventLocation object.
                                addStatusParams(dateTime, statusText, statusLocation, pDelivery.getId(), pIndex, false, true);
                            }
                        }
                    }
                }
            }
        } catch (final JSONException jsone) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", jsone);
        }
    }

    /**
     * Returns null for a missing object. Otherwise it hands formatPostCodeCityStateCountry the
     * postal code, the city with collapsed whitespace, the province and county joined by ", ", and
     * the country.
     */
    public final String formatAddress(final JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        return formatPostCodeCityStateCountry(JsonUtils.getString(jsonObject, "postalOrZipCode"),
                StringUtils.normalizeSpace(JsonUtils.getString(jsonObject, "city")),
                TextUtils.join(JsonUtils.getString(jsonObject, "provinceOrState"), JsonUtils.getString(jsonObject, "countyOrRegion"), ", "),
                JsonUtils.getString(jsonObject, "country"));
    }

    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
        // The id is the decoded text between "com/" and the next slash.
        if (pUrl.contains("tracking.pb.com") && pUrl.contains("com/")) {
            final String trackNum = extractDecoded(pUrl, "com/", "/", false);
            pDelivery.set(Delivery.TRACKING_ID, trackNum);
        }
    }
}
