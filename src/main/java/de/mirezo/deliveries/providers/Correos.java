/*
 * Tracks Spanish Correos shipments through a JSON search API and links users to the tracker web
 * page. Both are chosen in Spanish when the device language is Spanish and in English otherwise. A
 * pasted correos.es link supplies the id from "tracking-number" or, failing that, from "numero".
 * Every event of every shipment entry becomes a status whose text combines summary, extended text
 * and reason, with a location made of city and country.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import json.JsonUtils;

import language.LanguageChecker;

import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import org.apache.commons.lang3.StringUtils;
import helpers.TextUtils;

import tasks.ParseCallback;

public class Correos extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.Correos;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerCorreosTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerCorreosBackgroundColor;
    }

    @Override
    public String getUrlDefault(Delivery delivery, int position) {
        String path = "https://www.correos.es/es/";

        boolean esLocale = LanguageChecker.isLanguage("es");
        // With Spanish the path reads ".../es/es/herramientas/localizador/envios/detalle",
        // otherwise ".../es/en/tools/tracker/items/details"; the first "es" segment is fixed in
        // both.
        path += (esLocale ?
                "es/herramientas/localizador/envios/detalle" :
                "en/tools/tracker/items/details");
        path += "?tracking-number=";

        return path + TrackingNumbers.getTrackingId(delivery, position, true, false);
    }

    @Override
    public void onUrlDetected(Delivery delivery, final String url) {
        if (!url.contains("correos.es")) return;

        // "tracking-number" is checked first, so a link carrying both parameters uses it. A link
        // with neither parameter leaves the delivery unchanged.
        if (url.contains("tracking-number=")) {
            String trackingId = extractUrlParam(url, "tracking-number", false);
            delivery.set(Delivery.TRACKING_ID, trackingId);
        } else if (url.contains("numero=")) {
            String trackingId = extractUrlParam(url, "numero", false);
            delivery.set(Delivery.TRACKING_ID, trackingId);
        }
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String threadId) {
        // The API takes the upper-case codes ES or EN, derived from the same lower-case "es" check
        // used for the web page.
        final String languageCode = LanguageChecker.isLanguage("es") ? "ES" : "EN";
        final StringBuilder url = new StringBuilder("https://api1.correos.es/digital-services/searchengines/api/v1/?text=");
        return url.append(TrackingNumbers.getTrackingId(delivery, position, true, false)).
                append("&language=").append(languageCode).append("&searchType=envio").toString();
    }

    @Override
    public void onResponse(final String response, final Delivery delivery,
                           final int position, final ParseCallback<?, ?, ?> callback) {

        try {
            final JSONObject jObject = new JSONObject(response);
            final JSONArray shipment = jObject.optJSONArray("shipment");
            // No "shipment" array means no statuses. An array with several entries adds the events
            // of all of them, entry by entry.
            if (shipment == null) return;

            for (int i = 0; i < shipment.length(); i++) {

                JSONObject elapsed = shipment.getJSONObject(i);
                JSONArray events = elapsed.optJSONArray("events");

                if (events != null) for (int j = 0; j < events.length(); j++) {

                    JSONObject statusObject = events.getJSONObject(j);
                    String date = TextUtils.clean(JsonUtils.getString(statusObject, "eventDate"));
                    String time = TextUtils.clean(JsonUtils.getString(statusObject, "eventTime"));

                    String title = TextUtils.clean(JsonUtils.getString(statusObject, "summaryText"));
                    String extText = TextUtils.clean(JsonUtils.getString(statusObject, "extendedText"));
                    // Summary and extended text are combined with "\n" as the separator. The
                    // reason description is then added with " (" and ")" given as its wrapping.
                    String status = TextUtils.join(title, extText, "\n");
                    status = TextUtils.joinWrapped(status, TextUtils.clean(JsonUtils.getString(statusObject, "reasonDescription")), " (", ")");

                    String location = formatCityCountry(TextUtils.clean(JsonUtils.getString(statusObject, "location")),
                            TextUtils.clean(JsonUtils.getString(statusObject, "country")));

                    // Events without a time get "00:00", so the text still fits "d/M/y H:m" rather
                    // than ending in a bare space.
                    if (StringUtils.isEmpty(time)) time = "00:00";

                    addStatusParams(DateParser.parse("d/M/y H:m", date + " " + time),
                            status, location, delivery.getId(), position, false, true);
                }
            }
        } catch (final JSONException e) {
            // A JSONException ends parsing at the failing event, and events before it were already
            // passed to addStatusParams.
            Logger.get(Deliveries.getAppContext()).error(getName(), "JSONException", e);
        }
    }
}
