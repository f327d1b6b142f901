/*
 * Queries the Italian Hermes tracking form in two steps inside fetchBody. The form page is fetched
 * to collect its hidden fields into a query string cached in the inherited responseBody. Each
 * lookup then posts that query with the search button and the tracking id. onResponse reads the
 * result table, three cells per row, into statuses added as one batch, and the provider reports no
 * history support.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import storage.StatusFactory;
import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.CookieJar;
import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class HermesIt extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.HermesIt;
    }

    @Override
    public int getAltId() {
        return R.string.Hermes;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerHermesBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public String getUrl(Delivery delivery, int position, String language) {
        // The same address serves both the form page and the post, so the tracking id travels only
        // in the request body.
        return "https://tracking.myhermesitalia.it/tracking.aspx";
    }

    @Override
    public String fetchBody(final String url, final RequestBody httpRequest, final String httpMethod, final String postData,
                            final boolean saveCookies, final HashMap<String, String> headers,
                            final CookieJar requestContext, final Delivery d, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        // Check if we've already got the form data
        if (!isCacheValid()) {
            // We need to fetch the HTML form first
            final String formPage = super.fetchBody(url, null, httpMethod, postData, saveCookies, headers, requestContext, d, position, parseCallback);
            // An empty form page, or an empty hidden-field query below, returns "" without posting
            // and without stamping responseTime.
            if (StringUtils.isEmpty(formPage)) {
                return "";
            }
            // The hidden inputs between "<form" and "</form>" are turned into a form-encoded query
            // string.
            responseBody = buildFormQuery(new HtmlScanner(formPage), "<form", "<input type=\"hidden\"", "/>", true, true, "</form>");
            if (StringUtils.isEmpty(responseBody)) {
                return "";
            }

            // The timestamp is set only after a non-empty query has been built.
            responseTime = System.currentTimeMillis();
        }
        // The post body is the cached hidden fields plus searchButton=Ricerca and barcode set to
        // the delivery's tracking id, sent as a form body.
        return super.fetchBody(url,
                RequestBody.create(responseBody + "&searchButton=Ricerca&barcode=" + TrackingNumbers.getTrackingId(d, position, true, false), HttpDefaults.FORM)
                , httpMethod, postData, saveCookies, headers, requestContext, d, position, parseCallback);
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        final HtmlScanner infoScanner = new HtmlScanner(response);
        String statusString, locString, infoString;
        final ArrayList<Status> statuses = new ArrayList<>();
        Date customDate;
        // Skips past the "gauge" marker and the end of its row, so the loop starts at the first
        // event row.
        infoScanner.skipToAll(new String[]{"\"gauge\"", "</tr>"});
        while (infoScanner.hasMore) {
            // Each row holds the date, status and location cells in that order, and the date is
            // read with "d/M/y H:m".
            infoString = infoScanner.findBetween("<td>", "</td>", "</tbody>");
            statusString = infoScanner.findBetween("<td>", "</td>", "</tbody>");
            statusString = TextUtils.clean(statusString);
            locString = infoScanner.findBetween("<td>", "</td>", "</tbody>");
            locString = TextUtils.clean(locString);
            customDate = DateParser.parse("d/M/y H:m", infoString);
            statuses.add(StatusFactory.create(delivery.getId(), customDate, statusString, locString, position));
            // Moves to the next row, bounded by the end of the table body.
            infoScanner.skipTo("<tr", "</tbody>");
        }

        addStatuses(statuses, true, false, true);
    }

    @Override
    public boolean supportsHistory() {
        return false;
    }
}
