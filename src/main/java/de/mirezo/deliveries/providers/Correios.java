/*
 * Tracks Brazilian Correios objects through a JSON API, and reports history as unsupported. A
 * pasted link supplies the id from its P_COD_UNI parameter. Only the first entry of the "objetos"
 * array is read, and its events are walked from last to first. Each event becomes a status with a
 * date, a cleaned description and a location built from the handling unit.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import json.JsonUtils;

import java.util.Date;

import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import tasks.ParseCallback;

public class Correios extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.Correios;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerCorreiosTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerCorreiosBackgroundColor;
    }

    @Override
    public boolean supportsHistory() {
        return false;
    }

    @Override
    public void onUrlDetected(Delivery delivery, final String url) {
        if (!url.contains("correios.com.br") || !url.contains("P_COD_UNI=")) {
            return;
        }

        String trackingId = extractUrlParam(url, "P_COD_UNI", false);
        delivery.set(Delivery.TRACKING_ID, trackingId);
    }

    @Override
    public String getUrlDefault(Delivery delivery, int position) {
        return "https://rastreamento.correios.com.br/app/index.php";
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String threadId) {
        // The API is addressed by putting the id in the path, while getUrlDefault opens the
        // general tracking page without any id.
        return "https://proxyapp.correios.com.br/v1/sro-rastro/" + TrackingNumbers.getTrackingId(delivery, position, true, false);
    }

    @Override
    public void onResponse(final String response, final Delivery delivery,
                           final int position, final ParseCallback<?, ?, ?> callback) {

        try {
            final JSONObject jObject = new JSONObject(response);
            final JSONArray result = jObject.optJSONArray("objetos");
            // A missing or empty "objetos" array ends parsing with no statuses.
            if (result == null || result.length() < 1) return;

            JSONArray events = result.getJSONObject(0).optJSONArray("eventos");

            // Iterates backwards, so the last event in the response array is added first.
            if (events != null) for (int j = events.length() - 1; j >= 0; j--) {
                JSONObject statusObject = events.getJSONObject(j);

                String dateStr = JsonUtils.getString(statusObject, "dtHrCriado");
                // The pattern takes a year-month-day date, a literal T, then hours and minutes
                // with no seconds; the single letters also accept one-digit fields.
                Date date = DateParser.parse("y-M-d'T'H:m", dateStr);

                String location = null;

                String status = TextUtils.clean(JsonUtils.getString(statusObject, "descricao"));
                JSONObject unitsLocObj = statusObject.optJSONObject("unidade");

                if (unitsLocObj != null) {
                    JSONObject locObj = unitsLocObj.optJSONObject("endereco");
                    // The unit name is the location by default. When the unit has an "endereco"
                    // object, formatAddressNoState combines the name with post code, city and
                    // "uf", and its result replaces the name.
                    String name = JsonUtils.getString(unitsLocObj, "nome");

                    if (locObj != null) {
                        name = formatAddressNoState(name, null, null,
                                JsonUtils.getString(locObj, "codigoPostal"),
                                JsonUtils.getString(locObj, "cidade"),
                                JsonUtils.getString(locObj, "uf"));
                    }

                    // With no "unidade" object, location stays null and the status has no
                    // location.
                    location = TextUtils.stripHtml(name, true);
                }
                addStatusParams(date, status, location, delivery.getId(), position, false, true);
            }

        } catch (final JSONException e) {
            // A JSONException ends the loop; events handled before it were already passed to
            // addStatusParams.
            Logger.get(Deliveries.getAppContext()).error(getName(), "JSONException", e);
        }
    }
}
