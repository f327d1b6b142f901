/*
 * Tracks items through a JSON search endpoint. getRequestBody posts a JSON object naming the
 * shipment code, getSession supplies a PostItParser as the cookie jar, and onResponse turns the
 * reply into a service detail plus one status per movement. getUrlDefault gives a browser page for
 * the same shipment. onUrlDetected reads the number back from either an ldv parameter or the path
 * segment after risultati-spedizioni/.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import json.JsonUtils;

import java.util.Date;

import tracking.PostItParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

public class PostIT extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.PostIT;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostIT;
    }

    @Override
    public int getStringId() {
        return R.string.DisplayPostIT;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerPostItTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostItBackgroundColor;
    }

    @Override
    public String getUrl(Delivery aDelivery, int aPosition, String aConfiguration) {
        return "https://www.poste.it/online/dovequando/DQ-REST/ricercasemplice";
    }

    @Override
    public void onUrlDetected(final Delivery aDelivery, final String aUrl) {
        if (aUrl.contains("poste.it")) {
            String d;
            // An ldv parameter is preferred over the path form.
            if (aUrl.contains("ldv=")) {
                d = extractUrlParam(aUrl, "ldv", false);
                aDelivery.set(Delivery.TRACKING_ID, d);
            } else if (aUrl.contains("risultati-spedizioni/")) {
                // In the hash-route form, the number is the text after risultati-spedizioni/ up to
                // the next slash.
                d = extractDecoded(aUrl, "risultati-spedizioni/", "/", false);
                aDelivery.set(Delivery.TRACKING_ID, d);
            }
        }
    }

    @Override
    public CookieJar getSession() {
        // A new cookie jar is created on every call, so separate getSession results share no
        // cookies.
        return new PostItParser();
    }

    @Override
    public RequestBody getRequestBody(final Delivery aDelivery, final int aPosition, final String aUrl) {
        // The two fragments form the JSON body, with the shipment code placed between them:
        // tipoRichiedente WEB, codiceSpedizione, and periodoRicerca 1.
        return RequestBody.create(TrackingUrlBuilder.build(aDelivery, aPosition, false, true, "{\"tipoRichiedente\":\"WEB\",\"codiceSpedizione\":\"", "\",\"periodoRicerca\":1}"), HttpDefaults.JSON);
    }

    @Override
    public void onResponse(final String aResponse, final Delivery aDelivery, final int aPosition, final ParseCallback<?, ?, ?> aCallback) {
        try {
            final JSONObject data = new JSONObject(aResponse);
            final String productName = TextUtils.clean(JsonUtils.getString(data, "tipoProdotto"));
            // The product type becomes a Service detail only when it is not blank after cleaning.
            if (StringUtils.isNotBlank(productName)) {
                addDetail(R.string.Service, productName, aDelivery, aPosition);
            }
            final JSONArray statusLines = data.optJSONArray("listaMovimenti");
            if (statusLines != null) {
                // Movements are added in the order the reply lists them.
                for (int i = 0; i < statusLines.length(); i++) {
                    final JSONObject statusLine = statusLines.getJSONObject(i);
                    // dataOra is taken as milliseconds since the epoch, as new Date(long) expects.
                    // A movement missing dataOra, statoLavorazione or luogo throws, which ends the
                    // loop but keeps the statuses already added.
                    final long timestamp = statusLine.getLong("dataOra");
                    final String status = TextUtils.clean(statusLine.getString("statoLavorazione"));
                    final String location = TextUtils.clean(statusLine.getString("luogo"));

                    addStatusParams(new Date(timestamp), status, location, aDelivery.getId(), aPosition, false, true);
                }
            }

        } catch (final JSONException e) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
    }

    @Override
    public String getUrlDefault(final Delivery aDelivery, final int aPosition) {
        return TrackingUrlBuilder.build(aDelivery, aPosition, true, false, "https://www.poste.it/cerca/index.html#/risultati-spedizioni/");
    }
}
