/*
 * Reads a courier's JSON tracking API for one waybill. onResponse takes the first entry of data
 * and sets an estimated date when one is given. It stores package type and destination as Service
 * and Recipient details and adds each scan as a status. The web page address and onUrlDetected use
 * either the /package/ or the /p/ path form.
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

import storage.DeliveryDetailStore;
import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.ParseCallback;

import helpers.DateParser;
import helpers.TextUtils;

public class Delhivery extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.Delhivery;
    }

    @Override
    public int getAltId() {
        return R.string.ShortDelhivery;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerDelhiveryTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerDelhiveryBackgroundColor;
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String html) {
        return "https://dlv-web-api.delhivery.com/v3/track?wbn=" + TrackingNumbers.getTrackingId(delivery, position, true, false);
    }

    @Override
    public void onResponse(final String html, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        try {
            final JSONObject json = new JSONObject(html);
            // getJSONArray throws when data is absent, so such a response is logged as a
            // JSONException instead of ending quietly.
            final JSONArray jsonData = json.getJSONArray("data");

            // An empty data array records nothing.
            if (jsonData.length() < 1) {
                return;
            }

            // Only the first tracking entry is read.
            final JSONObject jsonTracking = jsonData.getJSONObject(0);
            final String estimatedDate = JsonUtils.getString(jsonTracking, "estimatedDate");
            // A missing or empty estimate is skipped before parsing. A null parse result leaves
            // the stored estimate unchanged.
            if (StringUtils.isNotEmpty(estimatedDate)) {
                final RelativeDate relativeDate = parseRelativeDateUs("y-M-d", estimatedDate);
                if (relativeDate != null) {
                    TrackingNumbers.setEstimatedDate(delivery, position, relativeDate);
                }
            }

            final List<DeliveryDetail> existingDetails = DeliveryDetailStore.load(delivery.getId(), position, false);
            final String service = JsonUtils.getString(jsonTracking, "packageType");
            addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Service, service), delivery, existingDetails);

            final String recipient = JsonUtils.getString(jsonTracking, "destination");
            addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Recipient, recipient), delivery, existingDetails);

            // getJSONArray throws here too if scans is missing. By then the estimate and both
            // details have already been handed over.
            final JSONArray jsonStatuses = jsonTracking.getJSONArray("scans");

            // Scans are processed in array order, first to last.
            for (int i = 0; i < jsonStatuses.length(); i++) {
                final JSONObject jsonStatus = jsonStatuses.getJSONObject(i);
                final String rawDate = JsonUtils.getString(jsonStatus, "scanDateTime");
                final String address = TextUtils.stripHtml(JsonUtils.getString(jsonStatus, "cityLocation"), true);
                // cityLocation is preferred; scannedLocation is the fallback when it is empty
                // after HTML stripping.
                final String cityLocation = StringUtils.isEmpty(address) ? TextUtils.stripHtml(JsonUtils.getString(jsonStatus, "scannedLocation"), true) : address;
                // getString throws when scan or scanNslRemark is missing, which ends the whole
                // loop through the catch. Otherwise the remark is wrapped in " (" and ")" after
                // the scan text, e.g. "In Transit" and "Arrived" give "In Transit (Arrived)".
                final String status = TextUtils.joinWrapped(StringUtils.defaultString(jsonStatus.getString("scan")), StringUtils.defaultString(jsonStatus.getString("scanNslRemark")), " (", ")");

                // The lenient single-letter pattern runs up to minutes.
                final Date date = DateParser.parse("y-M-d'T'H:m", rawDate);
                addStatusParams(date, status, cityLocation, delivery.getId(), position, false, true);
            }
        } catch (final JSONException je) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", je);
        }
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        if (url.contains("delhivery.com")) {
            // "/package/" is checked before "/p/". Either way, the segment after the marker
            // becomes the tracking id.
            if (url.contains("/package/")) {
                final String trackingNumber = extractDecoded(url, "/package/", "/", false);
                delivery.set(Delivery.TRACKING_ID, trackingNumber);
            } else if (url.contains("/p/")) {
                final String trackingNumber = extractDecoded(url, "/p/", "/", false);
                delivery.set(Delivery.TRACKING_ID, trackingNumber);
            }
        }
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int position) {
        return "https://www.delhivery.com/track/package/" + TrackingNumbers.getTrackingId(delivery, position, true, false);
    }
}
