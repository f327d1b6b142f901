/*
 * Tracks Swiss Post shipments through a JSON endpoint whose language parameter is limited to
 * German, French, Italian or English. onResponse turns each entry of the events array into a
 * status located by postcode and city. It also reads the product and recipient address from the
 * sending object as details. onUrlDetected takes the tracking number from post.ch links, and
 * getUrlDefault gives the public search page.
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

import java.util.List;

import language.LanguageChecker;

import storage.DeliveryDetailStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import org.apache.commons.lang3.StringUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

public class PostCH extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId() {
        return R.string.DisplayPostCH;
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String language) {
        final StringBuilder builder = new StringBuilder(
                "https://www.post.ch/api/TrackAndTrace/Get?sc_site=post-portal&sc_lang=");
        // A device set to Spanish requests "en", while one set to Italian requests "it".
        String languageCode = LanguageChecker.getLanguage();
        // Only German, French and Italian are offered besides English
        switch (languageCode) {
            case "de":
            case "fr":
            case "it":
                break;
            default:
                languageCode = "en";
                break;
        }
        return TrackingUrlBuilder.build(delivery, position, true, false,
                builder.append(languageCode).append("&id="));
    }


    @Override
    public void onResponse(final String response, final Delivery delivery, final int position,
                           final ParseCallback<?,?,?> callback) {
        try {
            final JSONObject json = new JSONObject(response);
            final JSONArray events = json.optJSONArray("events");
            if (events != null) {
                // The events array is walked from its last element back to its first, so statuses
                // are added in reverse of the response order.
                for (int i = events.length() - 1; i >= 0; i--) {
                    final JSONObject event = events.getJSONObject(i);
                    final String ymd = JsonUtils.getString(event, "date");
                    String hm = JsonUtils.getString(event, "time");
                    final String desc = TextUtils.clean(JsonUtils.getString(event, "description"));
                    final String city = TextUtils.clean(JsonUtils.getString(event, "city"));
                    final String zip = TextUtils.clean(JsonUtils.getString(event, "zip"));

                    final String location;
                    // An event without a time gets 00:00, so the combined string still matches the
                    // "d.M.y H:m" pattern.
                    if (StringUtils.isEmpty(hm)) {
                        hm = "00:00";
                    }

                    // The location is postcode and city, with no country.
                    location = formatPostCodeCityCountry(zip, city, null);

                    addStatusParams(DateParser.parse("d.M.y H:m", ymd + " " + hm),
                            desc, location, delivery.getId(), position,
                            false,true);
                }
            }

            // Shipment details are read only when a sending object exists. The stored details are
            // loaded so that addOrMergeDetail can compare with them.
            final JSONObject sendung = json.optJSONObject("sending");
            if (sendung != null) {
                final List<DeliveryDetail> details = DeliveryDetailStore.load(delivery.getId(), position,
                        false);
                final String service = JsonUtils.getString(sendung, "product");
                addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position,
                        R.string.Service, service), delivery, details);
                // The recipient is recorded as postcode and city only.
                final JSONObject recipient = sendung.optJSONObject("recipient");
                if (recipient != null) {
                    final String zipCode = JsonUtils.getString(recipient, "zipcode");
                    final String city = JsonUtils.getString(recipient, "city");
                    final String addr = formatPostCodeCityCountry(zipCode, city, null);
                    addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Recipient,
                            addr), delivery, details);
                }
            }
        } catch (final JSONException exc) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException",
                    exc);
        }
    }

    @Override
    public int getId() {
        return R.string.PostCH;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostCH;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.black;
    }

    @Override
    public boolean isAcs() {
        return true;
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        if (url.contains("post.ch")) {
            // The ParcelCodes parameter wins. Otherwise the segment after view/ is taken and any
            // query part left on it is cut, so a segment ABC?lang=de becomes ABC.
            if (url.contains("ParcelCodes=")) {
                final String tn = extractUrlParam(url, "ParcelCodes", false);
                delivery.set(Delivery.TRACKING_ID, tn);
            } else if (url.contains("view/")) {
                String tn = extractDecoded(url, "view/", "/", false);
                if (StringUtils.contains(tn, "?")) {
                    tn = StringUtils.substringBefore(tn, "?");
                }

                delivery.set(Delivery.TRACKING_ID, tn);
            }
        }
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostChBackgroundColor;
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int position) {
        // Public search page with the tracking number appended.
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("https://service.post.ch/ekp-web/ui/entry/search/"));
    }

}
