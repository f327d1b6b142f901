/*
 * Queries a JSON tracking endpoint by shipment number and records shipment details and status
 * events. getHeaders adds a language header and a Referer taken from getUrlDefault, the
 * human-readable page in Spanish or English. onResponse stores destination, origin and product as
 * details, merged against those already saved. It then adds each entry of the Seguimiento array as
 * a status. A JSONException is logged and ends parsing, keeping whatever was added before it.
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

import language.LanguageChecker;

import storage.DeliveryDetailStore;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DHLParcelEs extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId () {
        return R.string.DisplayDHLParcelEs;
    }

    @Override
    public String getUrl (final Delivery delivery, final int position, final String extra) {
        return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("https://clientesparcel.dhl.es/LiveTracking/api/expediciones?numeroExpedicion="));
    }

    @Override
    public HashMap<String, String> getHeaders (final String url, final Delivery delivery, final int position) {
        final HashMap<String, String> headers = new HashMap<>(2);
        // The header value follows the device language: "es" on Spanish devices, otherwise "en".
        // getUrlDefault makes the same choice for its path.
        headers.put("cultura", LanguageChecker.isLanguage("es") ? "es" : "en");
        headers.put("Referer", getUrlDefault(delivery, position));
        return headers;
    }

    @Override
    public void onResponse (final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        try {
            final JSONObject resp = new JSONObject(response);
            // Stored details are loaded once and passed to each addOrMergeDetail call below, so
            // each new value is compared with what is already saved for this position.
            final List<DeliveryDetail> existingDetails = DeliveryDetailStore.load(delivery.getId(), position, false);

            String destination = TextUtils.clean(JsonUtils.getString(resp, "Destino"));
            addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Recipient, destination), delivery, existingDetails);

            String origin = TextUtils.clean(JsonUtils.getString(resp, "Origen"));
            addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Sender, origin), delivery, existingDetails);

            String product = TextUtils.clean(JsonUtils.getString(resp, "Producto"));
            addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Service, product), delivery, existingDetails);

            final JSONArray events = resp.optJSONArray("Seguimiento");

            // Without an event array, the three details above are still kept and only status
            // parsing is skipped.
            if (events == null) {
                return;
            }

            // The array is walked from its last index to its first, so statuses are added in
            // reverse array order.
            for (int i = events.length() - 1; i >= 0; --i) {
                final JSONObject event = events.getJSONObject(i);
                String date = JsonUtils.getString(event, "Fecha");
                String hour = JsonUtils.getString(event, "Hora");
                String reason = TextUtils.clean(JsonUtils.getString(event, "Descripcion"));
                String location = TextUtils.clean(JsonUtils.getString(event, "Ciudad"));
                // An event without an hour is dated at 00:00 of its day, so the combined "date
                // hour" string still fits the parse pattern.
                if (StringUtils.isEmpty(hour)) {
                    hour = "00:00";
                }

                // The single-letter fields of "d/M/y H:m" accept both padded and unpadded numbers.
                // For example, "5/3/... 9:7" and "05/03/... 09:07" parse alike.
                addStatusParams(DateParser.parse("d/M/y H:m", date + " " + hour), reason, location, delivery.getId(), position, false, true);
            }
        } catch (final JSONException e) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
    }

    @Override
    public int getId () {
        return R.string.DHLParcelEs;
    }

    @Override
    public int getAltId () {
        return R.string.ShortDHLParcelEs;
    }

    @Override
    public int getTextColorId () {
        return R.color.providerDhlTextColor;
    }

    @Override
    public int getBackgroundColorId () {
        return R.color.providerDhlBackgroundColor;
    }

    @Override
    public String getUrlDefault (final Delivery delivery, final int position) {
        final StringBuilder url = new StringBuilder("https://clientesparcel.dhl.es/LiveTracking/");
        // The page path is chosen by device language, in step with the cultura header.
        url.append(LanguageChecker.isLanguage("es") ? "ModificarEnvio" : "ModifyMyShipment").append("/");
        return TrackingUrlBuilder.build(delivery, position, true, false, url);
    }
}
