/*
 * Tracks Planzer parcels with two requests. getUrl builds the public tracking page address from
 * the tracking id and post code. fetchBody loads that page, takes the JSON endpoint from a
 * data-url attribute and the anti-forgery token from a hidden field, then posts an empty form to
 * the endpoint with the token as a header. onResponse reads the html field of that JSON reply,
 * collects one dated status per list item and passes them all to addStatuses at once.
 * onUrlDetected recovers the id and an optional post code from a pasted link.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.network.HttpDefaults;

import json.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import storage.StatusFactory;
import storage.TrackingNumbers;

import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Planzer extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.Planzer;
    }

    @Override
    public int getStringId() {
        return R.string.DisplayPlanzer;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerPlanzerTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPlanzerBackgroundColor;
    }

    @Override
    public String getUrl(Delivery pDelivery, int pIndex, String pLocale) {
        // The post code is sent alongside the id as the plz parameter.
        return "https://www.planzer-paket.ch/de/home/empfangen?sendungsNr=" + TrackingNumbers.getTrackingId(pDelivery, pIndex, true, false)
                + "&plz=" + TrackingNumbers.getPostCode(pDelivery, pIndex, true, false);
    }

    @Override
    public HashMap<String, String> getHeaders(final String pUrl, final Delivery pDelivery, final int pIndex) {
        // These headers go only with the second, JSON request; the first page load in fetchBody
        // passes null instead.
        final HashMap<String, String> headers = new HashMap<>(3);
        headers.put("Accept", "application/json, text/javascript, */*; q=0.01");
        headers.put("X-Requested-With", "XMLHttpRequest");
        return headers;
    }

    @Override
    public String fetchBody(final String pUrl, final RequestBody pRequest, final String pEncoding, final String pLocale, final boolean pEncodingUnicode, HashMap<String, String> pHeaders, final CookieJar pThreadContext, final Delivery pDelivery, final int pIndex, final ParseCallback<?, ?, ?> pParseCallback) {
        // Сперва загрузить страницу с информацией об отслеживании посылки и извлечь необходимые данные для запроса к JSON
        final String body = super.fetchBody(pUrl, pRequest, pEncoding, pLocale, pEncodingUnicode, null, pThreadContext, pDelivery, pIndex, pParseCallback);
        // The first fetch is made without the header map, and the endpoint path is read from the
        // page it returns.
        final String trackingUrl = TextUtils.clean(TextUtils.between(body, "data-url=\"", "\"", true));
        // Without the endpoint or the token there is nothing to post. An empty string is returned,
        // which the JSON parse in onResponse rejects and logs.
        if (StringUtils.isEmpty(trackingUrl)) {
            return "";
        }
        final String token = StringUtils.substringBetween(body, "name=\"__RequestVerificationToken\" type=\"hidden\" value=\"", "\"");
        if (StringUtils.isEmpty(token)) {
            return "";
        }
        // An absolute URL is used as is. A relative one gets the fixed host, with a slash inserted
        // if missing, so "track/x" and "/track/x" give the same address.
        final String url = trackingUrl.startsWith("http") ? trackingUrl :
                "https://paketversenden.planzergroup.com" + (trackingUrl.startsWith("/") ? trackingUrl : "/" + trackingUrl);
        // The token is added to the caller's map, so it travels with the JSON request.
        pHeaders.put("RequestVerificationToken", token);
        // The second request posts an empty form body to the discovered endpoint.
        return super.fetchBody(url, RequestBody.create("", HttpDefaults.FORM), pEncoding, pLocale, pEncodingUnicode, pHeaders, pThreadContext, pDelivery, pIndex, pParseCallback);
    }

    @Override
    public void onResponse(final String pResponse, final Delivery pDelivery, final int pIndex, final ParseCallback<?, ?, ?> pParseCallback) {
        try {
            final JSONObject json = new JSONObject(pResponse);
            final String html = JsonUtils.getString(json, "html");
            // A missing or empty html field means there are no statuses to add.
            if (StringUtils.isEmpty(html)) {
                return;
            }
            // Whitespace between a closing bracket and a following tag that starts with "<s" is
            // replaced by one newline.
            final HtmlScanner scanner = new HtmlScanner(html.replaceAll(">[\\s]*<s", ">\n<s"));

            final ArrayList<Status> th = new ArrayList<>();
            while (scanner.hasMore) {
                // Прочесть дату
                final String statusDate = scanner.findBetween("700\">", "</span>", "</ul>");

                // Описание
                final String statusText = TextUtils.clean(scanner.findBetween("<span>", "</span>", "</ul>"));
                // Dates are read as day.month.year hour:minute.
                final Date d = DateParser.parse("d.M.y H:m", statusDate);

                // Добавить запись истории для дальнейшей обработки
                th.add(StatusFactory.create(pDelivery.getId(), d, statusText, null, pIndex));
                // Moves on to the next list item, with the closing list tag bounding the search.
                scanner.skipTo("<li", "</ul>");
            }

            addStatuses(th, true, false, true);
        } catch (final JSONException jsone) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", jsone);
        }
    }

    @Override
    public boolean isAsm() {
        return true;
    }

    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
        if (pUrl.contains("planzer-paket.ch") && pUrl.contains("sendungsNr=")) {
            final String trackNum = extractUrlParam(pUrl, "sendungsNr", false);
            pDelivery.set(Delivery.TRACKING_ID, trackNum);

            // The post code is optional in a link; without it, only the tracking id is set.
            if (pUrl.contains("plz=")) {
                final String plz = extractUrlParam(pUrl, "plz", false);
                pDelivery.set(Delivery.POST_CODE, plz);
            }
        }
    }
}
