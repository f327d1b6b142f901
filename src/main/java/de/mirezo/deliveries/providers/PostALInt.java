/*
 * Tracks items through a web tracking form that must be posted back with its hidden fields.
 * fetchBody loads the search page, turns its hidden inputs into a form query and keeps that query
 * in responseBody with responseTime for reuse while isCacheValid holds. It then appends the
 * tracking number fields and posts to the same URL. onResponse reads the result table row by row
 * as date, description and location, and submits the collected statuses together.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import storage.TrackingNumbers;
import storage.StatusFactory;

import helpers.DateParser;
import helpers.TextUtils;

import org.apache.commons.lang3.StringUtils;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

import parsing.HtmlScanner;

import de.mirezo.deliveries.network.HttpDefaults;

public class PostALInt extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.PostALInt;
    }

    @Override
    public int getStringId() {
        return R.string.DisplayPostALInt;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostAL;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerPostAlTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostAlBackgroundColor;
    }

    @Override
    public String getUrl(final Delivery pDelivery, final int pIndex, final String pLocale) {
        return "http://79.106.191.16/tracking.aspx";
    }

    @Override
    public String fetchBody(final String pUrl, final RequestBody pRequest, final String pEncoding, final String pLocale,
                            final boolean pEncodingUnicode, HashMap<String, String> pHeaders, final CookieJar pRequestConext,
                            final Delivery pDelivery, final int pIndex, final ParseCallback<?, ?, ?> pParseCallback) {
        String body;
        // When the cached form is still valid, the search page is not fetched again.
        if (!isCacheValid()) {
            // Загрузить исходную страницу поиска
            body = super.fetchBody(pUrl, pRequest, pEncoding, pLocale, pEncodingUnicode, pHeaders,
                    pRequestConext, pDelivery, pIndex, pParseCallback);
            // An empty page leaves no form to read, so an empty body is returned.
            if (StringUtils.isEmpty(body)) {
                return "";
            }

            // Запомнить данные из формы на странице
            final HtmlScanner scanner = new HtmlScanner(body);
            // Only the hidden inputs inside the post form are kept, joined into one query string.
            // If there is no form, the result is empty and an empty body is returned.
            body = buildSingleLineFormQuery(scanner, "<form method=\"post\"", "<input type=\"hidden\"", "/>", "</form>");
            if (StringUtils.isEmpty(body)) {
                return "";
            }

            // Запомнить это значение
            responseBody = body;
            // Stored together with the query for the cache check above.
            responseTime = System.currentTimeMillis();
        } else {
            // Взять форму из кеша
            body = responseBody;
        }

        // Добавить номер посылки
        final String trackNum = TrackingNumbers.getTrackingId(pDelivery, pIndex, true, false);
        // Concatenation makes a new string, so the cached query in responseBody stays free of the
        // tracking number. The number fills both barcode fields, and the button value carries a
        // URL-encoded slash.
        body += "&hBarCodes=" + trackNum
                + "&txt_barcode=" + trackNum
                + "&btn_track=Gjurmo%2FSubmit";

        // Загрузить правильную страницу
        return super.fetchBody(pUrl, RequestBody.create(body, HttpDefaults.FORM),
                pEncoding, pLocale, pEncodingUnicode, pHeaders, pRequestConext, pDelivery, pIndex, pParseCallback);
    }

    @Override
    public void onResponse(final String pResponse, final Delivery pDelivery, final int pIndex, final ParseCallback<?, ?, ?> pParseCallback) {
        final ArrayList<Status> th = new ArrayList<>();
        // Each tag that starts with "<t" right after a closing bracket is moved to a new line.
        final HtmlScanner scanner = new HtmlScanner(pResponse.replace("><t", ">\n<t"));
        // Reading begins at the results grid.
        scanner.skipTo("gvTraking");
        while (scanner.hasMore) {
            // Прочесть дату
            final String statusDate = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));

            // Описание
            final String statusText = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));

            // Локация
            final String statusLocation = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));
            // Dates are read as day-month-year with a 24-hour time.
            final Date d = DateParser.parse("dd-MM-yyyy HH:mm", statusDate);

            th.add(StatusFactory.create(pDelivery.getId(), d, statusText, statusLocation, pIndex));
            scanner.skipTo("<tr", "</table>");
        }

        // All rows are passed to addStatuses at once after the table has been read.
        addStatuses(th, true, false, true);
    }
}
