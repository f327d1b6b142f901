package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import util.JsonUtils;

import java.util.Date;

import tracking.PostItParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import strings.StringUtils;

import text.TextUtils;

import urls.DeliveryUrlBuilderWithSuffix;
import urls.TrackingUrlBuilder;

import http.HttpRequest;
import http.RequestContext;

import callbacks.ParseCallback;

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
    public int getDescriptionId() {
        return R.color.providerPostItTextColor;
    }

    @Override
    public int getShortNameId() {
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
            if (aUrl.contains("ldv=")) {
                d = buildParamString(aUrl, "ldv", false);
                aDelivery.setValue(Delivery.TRACKING_ID, d);
            } else if (aUrl.contains("risultati-spedizioni/")) {
                // For hash-route URLs the id is the path segment after "risultati-spedizioni/" up
                // to the next slash.
                d = joinParams(aUrl, "risultati-spedizioni/", "/", false);
                aDelivery.setValue(Delivery.TRACKING_ID, d);
            }
        }
    }

    @Override
    public RequestContext getSession() {
        // Each lookup gets a fresh PostItParser session.
        return new PostItParser();
    }

    @Override
    public HttpRequest getRequestBody(final Delivery aDelivery, final int aPosition, final String aUrl) {
        // JSON body with the tracking id between prefix and suffix; periodoRicerca is sent as a
        // fixed 1.
        return HttpRequest.create(DeliveryUrlBuilderWithSuffix.build(aDelivery, aPosition, false, true, "{\"tipoRichiedente\":\"WEB\",\"codiceSpedizione\":\"", "\",\"periodoRicerca\":1}"), HttpDefaults.JSON_HEADERS);
    }

    @Override
    public void onResponse(final String aResponse, final Delivery aDelivery, final int aPosition, final ParseCallback<?, ?, ?> aCallback) {
        try {
            final JSONObject data = new JSONObject(aResponse);
            final String productName = TextUtils.cleanText(JsonUtils.optString(data, "tipoProdotto"));
            if (StringUtils.isNotBlank(productName)) {
                // The product type is stored as a service detail only when non-blank.
                addDetail(R.string.Service, productName, aDelivery, aPosition);
            }
            final JSONArray statusLines = data.optJSONArray("listaMovimenti");
            if (statusLines != null) {
                for (int i = 0; i < statusLines.length(); i++) {
                    final JSONObject statusLine = statusLines.getJSONObject(i);
                    // dataOra is epoch milliseconds, used directly for the Date; a missing field
                    // throws and aborts the rest of the list.
                    final long timestamp = statusLine.getLong("dataOra");
                    final String status = TextUtils.cleanText(statusLine.getString("statoLavorazione"));
                    final String location = TextUtils.cleanText(statusLine.getString("luogo"));

                    addStatusParams(new Date(timestamp), status, location, aDelivery.getRowId(), aPosition, false, true);
                }
            }

        } catch (final JSONException e) {
            Logger.getInstance(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
    }

    @Override
    public String getUrlDefault(final Delivery aDelivery, final int aPosition) {
        // The user-facing page is a hash route, distinct from the REST URL used for lookups.
        return TrackingUrlBuilder.build(aDelivery, aPosition, true, false, "https://www.poste.it/cerca/index.html#/risultati-spedizioni/");
    }
}
