/*
 * Reads a freight carrier's JSON tracking API. getUrl chooses Danish or English texts from the
 * device language. onResponse stores an estimated delivery date, records the first goods item's
 * description and weight as details, and adds each trace entry as a status. onUrlDetected and
 * getUrlDefault both work with the web app's trackTrace path, not the API address.
 */
package de.mirezo.deliveries.providers;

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
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.ParseCallback;

import helpers.DateParser;
import org.apache.commons.lang3.StringUtils;
import helpers.TextUtils;

public class DanskeFragtmaend extends Provider {

    @Override
    public int getId() {
        return R.string.DanskeFragtmaend;
    }

    @Override
    public int getAltId() {
        return R.string.ShortDanskeFragtmaend;
    }

    @Override
    public int getStringId() {
        return R.string.DisplayDanskeFragtmaend;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerDanskeFragtmaendTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerDanskeFragtmaendBackgroundColor;
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String html) {
        // Language 1 is Danish, 2 is English
        return "https://trace.fragt.dk/backend/api/tracktrace/GetByConsignmentNumber?consignmentNumber="
                + TrackingNumbers.getTrackingId(delivery, position, true, false) + "&language="
                + ("da".equals(Locale.getDefault().getLanguage()) ? "1" : "2");
    }

    @Override
    public void onResponse(final String html, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        try {
            final JSONObject json = new JSONObject(html);
            final JSONObject jsonNote = json.optJSONObject("ConsignmentNote");
            if (jsonNote != null) {
                final JSONObject jsonTime = jsonNote.optJSONObject("DeliveryTime");
                if (jsonTime != null) {
                    // The date is read with the "yyyy-MM-dd" pattern. A null result leaves the
                    // stored estimate unchanged.
                    final RelativeDate relativeDate = parseRelativeDateUs("yyyy-MM-dd", JsonUtils.getString(jsonTime, "ExpectedDeliveryDate"));
                    if (relativeDate != null) {
                        TrackingNumbers.setEstimatedDate(delivery, position, relativeDate);
                    }
                }

                final JSONArray jsonGoods = jsonNote.optJSONArray("Goods");
                // Only the first goods entry is used, even when the consignment lists several.
                if (jsonGoods != null && jsonGoods.length() > 0) {
                    final JSONObject jsonFirstGoods = jsonGoods.getJSONObject(0);
                    // Existing details are loaded only when goods exist, since both detail calls
                    // below take them.
                    final List<DeliveryDetail> existingDetails = DeliveryDetailStore.load(delivery.getId(), position, false);
                    final String description = TextUtils.stripHtml(JsonUtils.getString(jsonFirstGoods, "Description"), true);
                    addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Note, description), delivery, existingDetails);
                    // The weight is passed as the raw string from the response.
                    addWeightKg(JsonUtils.getString(jsonFirstGoods, "Weight"), delivery, position, existingDetails);
                }
            }

            // Without traces the method ends here, but the estimate and details set above stay.
            final JSONArray jsonStatuses = json.optJSONArray("ConsignmentNoteTraces");
            if (jsonStatuses == null) {
                return;
            }
            // Traces are walked from the last index down to the first.
            for (int i = jsonStatuses.length() - 1; i >= 0; i--) {
                final JSONObject jsonStatus = jsonStatuses.getJSONObject(i);
                final String rawDate = JsonUtils.getString(jsonStatus, "Date");
                final String status = StringUtils.defaultString(JsonUtils.getString(jsonStatus, "EventCodeText"));
                final String address = TextUtils.stripHtml(JsonUtils.getString(jsonStatus, "Location"), true);

                // The pattern stops at minutes; seconds are not part of it.
                final Date date = DateParser.parse("yyyy-MM-dd'T'HH:mm", rawDate);
                addStatusParams(date, status, address, delivery.getId(), position, false, true);
            }
        } catch (final JSONException je) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", je);
        }
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // contains is case-sensitive, so "trackTrace/" matches the web app path but not the
        // lowercase API path used by getUrl.
        if (url.contains("trace.fragt.dk") && url.contains("trackTrace/")) {
            // The path segment after "trackTrace/" becomes the tracking id.
            final String trackingNumber = extractDecoded(url, "trackTrace/", "/", false);
            delivery.set(Delivery.TRACKING_ID, trackingNumber);
        }
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int position) {
        return "https://trace.fragt.dk/#/trackTrace/" + TrackingNumbers.getTrackingId(delivery, position, true, false);
    }
}
