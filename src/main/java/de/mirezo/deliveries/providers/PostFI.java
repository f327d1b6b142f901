/*
 * Builds the shipment API URL for a tracking id and parses its JSON reply into an estimated
 * delivery date, detail entries and status events. It also recovers a tracking id from links found
 * elsewhere. onResponse reads only the first shipment of the reply. It loads the stored details
 * once and hands that same list to every addOrMergeDetail and addWeightKg call, so all merges work
 * against one list. The code from getLanguageCode picks which localized text is read from the
 * reply and which language the public page opens in.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;

import tasks.ParseCallback;
import de.mirezo.deliveries.db.DeliveryDetail;

import json.JsonUtils;

import java.util.List;
import java.util.Locale;

import storage.DeliveryDetailStore;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import org.apache.commons.lang3.StringUtils;

public class PostFI extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    public PostFI() {
    }

    @Override
    public int getStringId() {
        return R.string.DisplayPostFI;
    }

    @Override
    public String getUrl(final Delivery pDelivery, final int pNotificationId, final String pEmailAddress) {
        // The tracking id is appended as the last path segment. getUrlDefault passes the same two
        // flags to getTrackingId, so both URLs carry the same form of the id.
        return "https://www.posti.fi/henkiloasiakkaat/seuranta/api/shipments/" + TrackingNumbers.getTrackingId(pDelivery, pNotificationId, true, false);
    }

    @Override
    public void onResponse(final String pResponse, final Delivery pDelivery, final int pNotificationId, final ParseCallback<?, ?, ?> pCallback) {
        try {
            final JSONObject result = new JSONObject(pResponse);
            final String language = getLanguageCode();
            // optJSONArray returns null for a missing or non-array "shipments" key. An unexpected
            // or empty reply therefore ends parsing without adding anything, instead of throwing.
            final JSONArray deliveries = result.optJSONArray("shipments");
            if (deliveries == null || deliveries.length() < 1) {
                return;
            }
            // Only the first shipment is read, and any further entries are ignored.
            final JSONObject delivery = deliveries.getJSONObject(0);

            // Loaded once before any detail is added, then passed to each merge call below.
            final List<DeliveryDetail> details = DeliveryDetailStore.load(pDelivery.getId(), pNotificationId, false);

            // " UTC" is appended so the trailing " z" in the pattern has a zone to read: a value
            // ending in the literal Z becomes "...Z UTC". A null result leaves the estimate as it
            // was.
            final RelativeDate deliveryDate = parseRelativeDateUs("yyyy-MM-dd'T'HH:mm:ss'Z' z", JsonUtils.getString(delivery, "estimatedDeliveryTime") + " UTC");
            if (deliveryDate != null) {
                TrackingNumbers.setEstimatedDate(pDelivery, pNotificationId, deliveryDate);
            }

            final JSONObject product = delivery.optJSONObject("product");
            if (product != null) {
                final JSONObject serviceName = product.optJSONObject("name");
                if (serviceName != null) {
                    // The service name is an object keyed by language code, so "fi", "sv" or "en"
                    // from getLanguageCode selects the matching text.
                    final String service = JsonUtils.getString(serviceName, language);
                    addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pNotificationId, R.string.Service, service), pDelivery, details);
                }
            }

            addWeightKg(JsonUtils.getString(delivery, "weight"), pDelivery, pNotificationId, details);

            final String destinationPostcodeString = JsonUtils.getString(delivery, "destinationPostcode");
            final String destinationCityString = JsonUtils.getString(delivery, "destinationCity");
            final String destinationCountryString = JsonUtils.getString(delivery, "destinationCountry");
            // Postcode, city and country are combined into a single Recipient detail.
            final String recipient = formatPostCodeCityCountry(destinationPostcodeString, destinationCityString, destinationCountryString);
            addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pNotificationId, R.string.Recipient, recipient), pDelivery, details);

            final JSONArray events = delivery.optJSONArray("events");
            if (events == null) {
                return;
            }

            // Events are walked from last to first, so they reach addStatusParams in the reverse
            // of their order in the reply.
            for (int i = events.length() - 1; i >= 0; --i) {
                final JSONObject event = events.getJSONObject(i);
                final JSONObject eventDescription = event.optJSONObject("description");
                // An event without a description object is skipped and yields no status.
                if (eventDescription == null) {
                    continue;
                }

                final String info = TextUtils.clean(JsonUtils.getString(eventDescription, language));
                final String date = JsonUtils.getString(event, "timestamp");
                final String location = TextUtils.clean(JsonUtils.getString(event, "locationName"));

                // The same " UTC" suffix as the estimated date lets the zone part of the pattern
                // read the timestamp as UTC.
                addStatusParams(DateParser.parse("yyyy-MM-dd'T'HH:mm:ss'Z' z", date + " UTC"), info, location, pDelivery.getId(), pNotificationId, false, true);
            }
        } catch (final JSONException e) {
            // Malformed JSON, including a non-object entry at getJSONObject, stops parsing at that
            // element. Calls already made above are not undone here.
            Logger.get(Deliveries.getAppContext()).error(getName(), "JSONException", e);
        }
    }

    @Override
    public int getId() {
        return R.string.PostFI;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostFI;
    }

    /**
     * Maps the device language to one of the three codes the reply's localized objects are keyed
     * by. Any other language, for example "de", falls back to "en".
     */
    public final String getLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        if (!StringUtils.equalsAny(language, "fi", "sv")) {
            language = "en";
        }
        return language;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostFiBackgroundColor;
    }

    @Override
    public String getUrlDefault(final Delivery pDelivery, final int pNotificationId) {
        // Public page: the id sits in the fragment path and the chosen language is passed as a
        // query parameter.
        return "https://www.posti.fi/henkiloasiakkaat/seuranta/#/lahetys/" + TrackingNumbers.getTrackingId(pDelivery, pNotificationId, true, false) + "?lang=" + getLanguageCode();
    }

    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
        // On posti.fi links, a ShipmentId query parameter takes precedence over a "lahetys/" path
        // segment, which is read up to the next "?". Links on verkkoposti.com need LOTUS_trackId.
        // Any other URL leaves the delivery unchanged.
        if (pUrl.contains("posti.fi")) {
            if (pUrl.contains("ShipmentId=")) {
                final String trackingId = extractUrlParam(pUrl, "ShipmentId", false);
                pDelivery.set(Delivery.TRACKING_ID, trackingId);
            } else if (pUrl.contains("lahetys/")) {
                final String trackingId = extractDecoded(pUrl, "lahetys/", "?", false);
                pDelivery.set(Delivery.TRACKING_ID, trackingId);
            }
        } else if (pUrl.contains("verkkoposti.com") && pUrl.contains("LOTUS_trackId=")) {
            final String trackingId = extractUrlParam(pUrl, "LOTUS_trackId", false);
            pDelivery.set(Delivery.TRACKING_ID, trackingId);
        }
    }

}
