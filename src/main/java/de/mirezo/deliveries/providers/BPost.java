/*
 * Tracks bpost parcels through a JSON API that takes the tracking id and the post code. onResponse
 * reads only the first item of the response. It fills details for dimensions, recipient, sender
 * and weight, stores an estimated delivery date, and turns every event into a status in the
 * language picked by getLanguage2. A text built from the expected delivery window is added last,
 * after the events, so it carries the latest status date. onUrlDetected reads the tracking id and
 * the post code from several query parameter names used by bpost URLs. transformUrl turns a
 * location name into a place string that ends in Belgium.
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
import de.mirezo.deliveries.db.Status;

import json.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import storage.DeliveryDetailStore;
import storage.TrackingNumbers;
import storage.StatusFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.ParseCallback;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.ResourceText;
import helpers.TextUtils;

public class BPost extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.BPost;
    }

    @Override
    public int getAltId() {
        return R.string.ShortBPost;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerBPostBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public String getUrlDefault(final Delivery pDelivery, final int pItemPosition) {
        // The page URL carries the tracking id, the post code and the page language. The language
        // comes from getLanguage2, so it is always fr, nl or en.
        return "https://track.bpost.cloud/btr/web/#/search?itemCode=" +
                TrackingNumbers.getTrackingId(pDelivery, pItemPosition, true, false) + "&postalCode=" +
                TrackingNumbers.getPostCode(pDelivery, pItemPosition, true, false) +
                "&lang=" + getLanguage2();
    }

    @Override
    public String getUrl(final Delivery pDelivery, final int pDetail, final String pTrackingNumber) {
        // The API call needs both the tracking id and the post code of the same item, or detail
        // index.
        return "https://trackapi.bpost.cloud/track/items?itemIdentifier=" + TrackingNumbers.getTrackingId(pDelivery, pDetail, true, false) + "&postalCode=" +
                TrackingNumbers.getPostCode(pDelivery, pDetail, true, false);
    }

    @Override
    public void onResponse(final String pHtml, final Delivery pDelivery, final int pItemPosition,
                           final ParseCallback<?, ?, ?> pParseCallback) {
        try {
            final JSONObject responseJson = new JSONObject(pHtml);
            // getJSONArray throws when "items" is missing. The catch below then logs it, and
            // nothing is added.
            final JSONArray items = responseJson.getJSONArray("items");

            if (items.length() < 1) {
                return;
            }

            final JSONObject item = items.getJSONObject(0);
            // Existing details are loaded once and passed to every addOrMergeDetail call below, so
            // each new detail is merged against what is already stored.
            final List<DeliveryDetail> details = DeliveryDetailStore.load(pDelivery.getId(), pItemPosition, false);
            final String packageDimensions = JsonUtils.getString(item, "dimensionsInCm");
            addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pItemPosition, R.string.Dimensions, packageDimensions), pDelivery, details);

            addAddressDetails(R.string.Recipient, item.optJSONObject("receiver"), pDelivery, pItemPosition, details);
            addAddressDetails(R.string.Sender, item.optJSONObject("sender"), pDelivery, pItemPosition, details);

            // optInt yields 0 when the weight is missing. A divisor of 1000.0 turns grams into
            // kilograms, so 1500 becomes 1.5 kg.
            final int weightInGrams = item.optInt("weightInGrams");
            addWeightValue(weightInGrams, 1000.0, "kg", pDelivery, pItemPosition, details);

            final JSONObject deliveryTimeRange = item.optJSONObject("expectedDeliveryTimeRange");
            String dateString = null;
            if (deliveryTimeRange != null) {
                final RelativeDate arrivalDate = parseRelativeDateUs("y-M-d", JsonUtils.getString(deliveryTimeRange, "day"));
                if (arrivalDate != null) {
                    TrackingNumbers.setEstimatedDate(pDelivery, pItemPosition, arrivalDate);
                    final String time1 = JsonUtils.getString(deliveryTimeRange, "time1");
                    final String time2 = JsonUtils.getString(deliveryTimeRange, "time2");
                    // The two times are joined with " - ". The combined text is only used when the
                    // day parses and the joined text is not empty.
                    final String time = TextUtils.join(time1, time2, " - ");
                    if (StringUtils.isNotEmpty(time)) {
                        dateString = DateParser.formatRelative(null, arrivalDate, 3, false, false) + " " + time;
                    }
                }
            }

            final JSONArray events = item.optJSONArray("events");
            if (events == null) {
                return;
            }

            final List<Status> result = new ArrayList<>();
            // One language code selects both the status description under "key" and the location
            // name, so they match the language of the page URL.
            final String language = StringUtils.normalizeSpace(getLanguage2());

            for (int i = 0; i < events.length(); ++i) {

                final JSONObject event = events.getJSONObject(i);
                final String date = JsonUtils.getString(event, "date");
                String time = JsonUtils.getString(event, "time");

                String status = null;
                final JSONObject eventKeyContainer = event.optJSONObject("key");
                if (eventKeyContainer != null) {
                    // An event without an entry for this language gets a null status text.
                    final JSONObject eventKey = eventKeyContainer.optJSONObject(language);
                    if (eventKey != null) {
                        status = TextUtils.clean(JsonUtils.getString(eventKey, "description"));
                    }
                }

                final JSONObject locationContainer = event.optJSONObject("location");
                String location = null;
                if (locationContainer != null) {
                    location = JsonUtils.getString(locationContainer, language);
                }

                // An event without a time is treated as 00:00 of its day, so date and time can
                // still be parsed together with "y-M-d H:m".
                if (StringUtils.isEmpty(time)) {
                    time = "00:00";
                }

                final Date eventDate = DateParser.parse("y-M-d H:m", date + " " + time);
                result.add(StatusFactory.create(pDelivery.getId(), eventDate, status, location, pItemPosition));
            }

            // Statuses are collected first and added in one call after the loop.
            addStatuses(result, true, false, true);

            if (dateString != null) {
                // StatusFactory.lastDate supplies the date for this text, so it sorts with the
                // newest status. It is only added when the events array exists.
                addStatusParams(StatusFactory.lastDate(pDelivery.getId(), pItemPosition, false, true),
                                ResourceText.getString(R.string.SettingsDesignShowEstimatedDateTitle) + ": " + dateString,
                                null, pDelivery.getId(), pItemPosition, false, false);
            }

        } catch (final JSONException e) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
    }

    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
        // Either domain is accepted. Any other URL leaves the delivery unchanged.
        if (!StringUtils.containsAny(pUrl, "bpost.cloud", "post.be")) {
            return;
        }

        // The branches are tried in order and only the first match is used. A URL with both
        // "itemCode=" and "barcodes=" takes its id from itemCode. "itemCodes=" is not matched by
        // the first check, because the "s" sits before the "=".
        if (pUrl.contains("itemCode=")) {
            final String trackingId = extractUrlParam(pUrl, "itemCode", false);
            pDelivery.set(Delivery.TRACKING_ID, trackingId);
        } else if (pUrl.contains("itemCodes=")) {
            final String trackingId = extractUrlParam(pUrl, "itemCodes", false);
            pDelivery.set(Delivery.TRACKING_ID, trackingId);
        } else if (pUrl.contains("customerReference=")) {
            final String trackingId = extractUrlParam(pUrl, "customerReference", false);
            pDelivery.set(Delivery.TRACKING_ID, trackingId);
        } else if (pUrl.contains("barcodes=")) {
            final String trackingId = extractUrlParam(pUrl, "barcodes", false);
            pDelivery.set(Delivery.TRACKING_ID, trackingId);
        }

        // The post code is read on its own, even when no tracking id parameter was found.
        if (pUrl.contains("postalCode=")) {
            final String postalCode = extractUrlParam(pUrl, "postalCode", false);
            pDelivery.set(Delivery.POST_CODE, postalCode);
        }
    }

    @Override
    public String transformUrl(final String pNormalizedUrl) {
        // Returns null for an empty value and for "LCI" in any letter case.
        if (StringUtils.isEmpty(pNormalizedUrl) || pNormalizedUrl.equalsIgnoreCase("LCI")) {
            return null;
        }

        // For example, "Brussels X Parcel Sorter" loses the suffix, is trimmed to "Brussels" and
        // becomes "Brussels, Belgium".
        return pNormalizedUrl.replace("X Parcel Sorter", "").trim() + ", Belgium";
    }

    @Override
    public boolean isAsm() {
        return true;
    }

    /**
     * Maps the device language to one of the codes this API serves. "fr" and "nl" pass through,
     * and anything else, such as "de", becomes "en".
     */
    public final String getLanguage2() {
        final Locale locale = Locale.getDefault();
        final String language = locale.getLanguage();
        return StringUtils.equalsAny(language, "fr", "nl") ? language : "en";
    }

    /**
     * Adds one address detail under the given title. A missing address object adds nothing. Each
     * field is cleaned, and the fields are formatted into one full address before being merged
     * with the existing details.
     */
    public final void addAddressDetails(final int pTitle, final JSONObject pAddressJsonContainer, final Delivery pDelivery,
                                        final int pItemPosition, final List<DeliveryDetail> pExistingDetails) {
        if (pAddressJsonContainer == null) {
            return;
        }

        final String recipientName = TextUtils.clean(JsonUtils.getString(pAddressJsonContainer, "name"));
        final String recipientAddressStreetLine1 = TextUtils.clean(JsonUtils.getString(pAddressJsonContainer, "street"));
        final String recipientAddressZip = TextUtils.clean(JsonUtils.getString(pAddressJsonContainer, "postcode"));
        final String recipientAddressCity = TextUtils.clean(JsonUtils.getString(pAddressJsonContainer, "municipality"));
        final String recipientAddressCountryAbbr = TextUtils.clean(JsonUtils.getString(pAddressJsonContainer, "countryCode"));
        final String recipientAddressFull = formatFullAddress(recipientName, null,
                                                           recipientAddressStreetLine1, null,
                                                           recipientAddressZip, recipientAddressCity, null, recipientAddressCountryAbbr);
        addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pItemPosition, pTitle, recipientAddressFull), pDelivery, pExistingDetails);
    }
}
