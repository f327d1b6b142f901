/*
 * Tracks shipments for one carrier through its JSON API. getUrl and getUrlDefault both append the
 * query from buildQuery, the first to the API endpoint and the second to the public tracking page.
 * onResponse turns the JSON reply into sender, weight and status entries for the delivery.
 * buildQuery reads the tracking id, an optional post code and an optional house number stored
 * under STREET_NO. loadDetails offers STREET_NO as an input field, and onUrlDetected fills the id,
 * post code and STREET_NO from a pasted link, so what it stores shapes later queries.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.InputField;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;

import json.JsonUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import storage.DeliveryDetailStore;
import tracking.QueryParams;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import tasks.ParseCallback;

import helpers.DateParser;
import helpers.ResourceText;
import helpers.TextUtils;

public class TransOFlex extends Provider {

    /**
     * Static CREATOR field, as Android requires of Parcelable types, so the provider can be
     * rebuilt from a Parcel.
     */
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public String getUrl(final Delivery delivery, final int action, final String extraInfo) {
        // buildQuery always starts with "?", so it can follow the path directly, and the extra
        // detailed=false is joined with "&".
        return new StringBuilder("https://insight.tof.de/tracking/v1/shipments").append(buildQuery(delivery, action)).append("&detailed=false").toString();
    }

    @Override
	public void onResponse(final String response, final Delivery delivery, final int action, final ParseCallback<?, ?, ?> cb) {
        try {
            // A malformed reply throws JSONException, which is caught and logged at the end; a
            // reply without a shipments array simply adds nothing.
            final JSONObject json = new JSONObject(response);
            final JSONArray shipments = json.optJSONArray("shipments");
            if (shipments == null) return;

            // Existing details for this delivery and action are loaded once, and that same list is
            // passed to every addOrMergeDetail and addWeightValue call for all shipments.
            final List<DeliveryDetail> details = DeliveryDetailStore.load(delivery.getId(), action, false);
            for (int i = 0; i < shipments.length(); i++) {
                final JSONObject shipment = shipments.getJSONObject(i);
                final String sender = TextUtils.stripHtml(JsonUtils.getString(shipment, "sender"), true);
                addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), action, R.string.Sender, sender), delivery, details);
                // optDouble yields -1 when weight is absent or not numeric; that value is handed
                // to addWeightValue together with 1 and the unit kg.
                addWeightValue(shipment.optDouble("weight", -1), 1, "kg", delivery, action, details);

                final JSONObject events = shipment.optJSONObject("eventList");
                // A shipment without eventList or its list array ends the whole method with
                // return, so later shipments in the array are not read.
                if (events == null) return;
                final JSONArray eventsList = events.optJSONArray("list");
                if (eventsList == null) return;

                // Events are walked from the last array element to the first, so they reach
                // addStatusParams in the reverse of the API order.
                for (int j = eventsList.length() - 1; j >= 0; j--) {
                    final JSONObject event = eventsList.getJSONObject(j);
                    final String datetime = JsonUtils.getString(event, "date");
                    final String location = TextUtils.stripHtml(JsonUtils.getString(event, "location"), true);
                    String status = TextUtils.clean(JsonUtils.getString(event, "description"));

                    // The pattern reads year-month-day and hour:minute joined by a literal T;
                    // location is stripped of HTML while the description only goes through
                    // TextUtils.clean.
                    addStatusParams(DateParser.parse("y-M-d'T'H:m", datetime), status, location, delivery.getId(), action, false, true);
                }
            }
        } catch (final JSONException t) {
            // The exception is logged under the provider name and not rethrown, so the caller sees
            // a normal return.
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", t);
        }
    }

    /**
     * Builds the query shared by the API and web URLs; e.g. id 123, zip 12345, house number 7 and
     * a German device locale give ?ref=123&type=ref&zip=12345&streetno=7&lang=de-DE.
     */
    public final String buildQuery(final Delivery delivery, final int action) {
        final String zip = TrackingNumbers.getPostCode(delivery, action, true, false);
        final String zipString = StringUtils.isEmpty(zip) ? "" : "&zip=" + zip;
        // STREET_NO is the key loadDetails declares and onUrlDetected writes; a missing value
        // becomes empty, and the streetno part is then left out just like an empty zip.
        String streetNo = QueryParams.get(TrackingNumbers.getQuery(delivery, action), "STREET_NO");
        if (streetNo == null) streetNo = "";
        final String streetString = StringUtils.isEmpty(streetNo) ? "" : "&streetno=" + streetNo;
        final StringBuilder sb = new StringBuilder("?ref=").append(TrackingNumbers.getTrackingId(delivery, action, true, false)).append("&type=ref").append(zipString).append(streetString).append("&lang=");
        final String language = Locale.getDefault().getLanguage();
        String languageCountry;
        // Only de, fr and nl get a matching region, e.g. fr becomes fr-FR; every other device
        // language falls back to en-US.
        switch (language) {
            case "de":
            case "fr":
            case "nl":
                // Upper-casing with Locale.US keeps the region code independent of the device
                // locale's case rules.
                languageCountry = new StringBuilder(language).append("-").append(language.toUpperCase(Locale.US)).toString();
                break;
            default:
                languageCountry = "en-US";
                break;
        }
        sb.append(languageCountry);
        return sb.toString();
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int action) {
        // Browser page for the same query, without the detailed=false flag the API call adds.
        return new StringBuilder("https://www.trans-o-flex.com/sendungsverfolgung/tracking").append(buildQuery(delivery, action)).toString();
    }

    @Override
    public void loadDetails() {
        // The key STREET_NO is exactly what buildQuery reads back via QueryParams.get.
        details.add(new InputField("STREET_NO", ResourceText.getString(R.string.HouseNumber), false, false, InputField.FieldType.TEXT));
    }

    @Override
    public int getId() {
        return R.string.TransOFlex;
    }

    @Override
    public int getAltId() {
        return R.string.ShortTransOFlex;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerTransOFlexTextColor;
    }

    @Override
    public boolean isCanpar() {
        return true;
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // Only links on the carrier's domain that carry a ref parameter are used; others leave the
        // delivery unchanged.
        if (url.contains("trans-o-flex.com") && url.contains("ref=")) {
            final String number = extractUrlParam(url, "ref", false);
            delivery.set(Delivery.TRACKING_ID, number);
            // If no tracking id resulted from the link, post code and house number are not read.
            if (StringUtils.isEmpty(delivery.getTrackingId())) return;
            final String zip = extractUrlParam(url, "zip", false);
            delivery.set(Delivery.POST_CODE, zip);
            final String streetNo = extractUrlParam(url, "streetno", false);
            if (StringUtils.isEmpty(streetNo)) return;
            // The house number is stored in the delivery comment in QueryParams form under
            // STREET_NO, the same key that buildQuery looks up.
            final Map<String, String> comment = QueryParams.parse("");
            comment.put("STREET_NO", streetNo);
            final String comments = QueryParams.build(comment);
            delivery.set(Delivery.COMMENT, comments);
        }
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerTransOFlexBackgroundColor;
    }
}
