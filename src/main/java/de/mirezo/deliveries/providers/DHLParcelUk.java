/*
 * Tracks parcels through a server-side web form. getUrl always returns the same tracking page.
 * fetchBody first loads that page without a body to collect its hidden form fields, caches them in
 * responseBody and responseTime, and then posts them with the tracking number and post code.
 * onResponse scrapes the returned journey table into statuses, reading three cells per row. The
 * scraped statuses go to addStatuses in one batch.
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
import java.util.List;

import de.mirezo.deliveries.network.HttpDefaults;

import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.DateStringBuilder;
import builders.StatusAdder;

import okhttp3.CookieJar;
import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class DHLParcelUk extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId () {
        return R.string.DisplayDHLParcelUk;
    }

    @Override
    public String getUrl (final Delivery delivery, final int position, final String extra) {
        return "https://track.dhlparcel.co.uk";
    }

    @Override
    public int getConnectTimeout () {
        return 30 * 1000;
    }

    @Override
    public int getReadTimeout () {
        return 30 * 1000;
    }

    @Override
    public void onResponse (final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        // The regex strips whitespace after any td opening tag, including ones with a nowrap
        // attribute, and before each closing td. This turns every cell into a plain "<td>…</td>"
        // that the findBetween calls can match.
        final HtmlScanner sc = new HtmlScanner(response.replaceAll("<td[ nowrap=\"]*>[\\s]+", "<td>").replaceAll("[\\s]+</td>", "</td>"));
        // The tracking number is removed from each status text, so a description that quotes it
        // does not repeat it.
        final String trackingNumber = TrackingNumbers.getTrackingId(delivery, position, false, false);
        // Scanning moves past the journey marker and then the first row end, so the header row is
        // not read as a status.
        sc.skipToAll(new String[] {"parcel-journey", "</tr>"});
        final List<Status> parsedStatuses = new ArrayList<>();

        while (sc.hasMore) {
            // Each cell search takes "</table>" as a limit, so parsing stops at the end of the
            // journey table.
            final String date = DateParser.normalizeDate(sc.findBetween("<td>", "</td>", "</table>"));
            final String time = sc.findBetween("<td>", "</td>", "</table>");
            final String status = StringUtils.replace(TextUtils.clean(sc.findBetween("<td>", "</td>", "</table>")), trackingNumber, "");
            // A row without a time is dated at 00:00. The date is normalised first and read with a
            // full month name, as in "dd MMMMM yyyy".
            final Date dateTime = DateStringBuilder.build(date, " ", !StringUtils.isEmpty(time) ? time : "00:00", "dd MMMMM yyyy HH:mm");

            StatusAdder.add(delivery, dateTime, status, null, position, parsedStatuses);

            sc.skipTo("<tr", "</table>");
        }

        addStatuses(parsedStatuses, true, false, true);
    }

    @Override
    public String fetchBody (final String url, RequestBody request, final String lastResult, final String charset, final boolean isRedirect,
                             final HashMap<String, String> cookieHeaders, final CookieJar context, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        // Collect the hidden form fields unless they are still cached
        if (!isCacheValid()) {
            // This first request sends no body and only fetches the form page. An empty page, or a
            // page without hidden fields, returns "" and no tracking request is sent.
            final String page = super.fetchBody(url, null, lastResult, charset, isRedirect, cookieHeaders, context, delivery, position, parseCallback);
            if (StringUtils.isEmpty(page)) return "";

            final HtmlScanner sc = new HtmlScanner(page);
            String queryString = buildFormQuery(sc, "<form method=\"post\"", "<input type=\"hidden\"", "/>", false, true);
            if (StringUtils.isEmpty(queryString)) return "";

            // An empty event target field is dropped. If none remains, one naming the search
            // button is added, so "__EVENTTARGET=&__VIEWSTATE=x" becomes
            // "__VIEWSTATE=x&__EVENTTARGET=…btnSearch".
            queryString = StringUtils.replaceOnce(queryString, "__EVENTTARGET=&", "");
            if (!StringUtils.contains(queryString, "__EVENTTARGET=")) {
                queryString = queryString + "&__EVENTTARGET=ctl00%24MainContent%24psTrackMyParcel%24LO_01_btnSearch";
            }
            // Both values are stored so that later calls skip the form request while isCacheValid
            // returns true.
            responseBody = queryString;
            responseTime = System.currentTimeMillis();
        }

        final String postCode = TrackingNumbers.getPostCode(delivery, position, false, false);
        // The post code is optional: empty when absent, otherwise trimmed and percent-encoded.
        final String postCodeStr = StringUtils.isEmpty(postCode) ? "" : TextUtils.encode(StringUtils.trim(postCode));
        // The body is the cached form fields plus the consignment number, the post code, an empty
        // reference number and the radio choice that selects search by consignment number, sent as
        // a form body.
        request = RequestBody.create(responseBody +
                "&ctl00%24MainContent%24psTrackMyParcel%24LO_01_txtConsignmentNo=" +
                TrackingNumbers.getTrackingId(delivery, position, true, false) +
                "&ctl00%24MainContent%24psTrackMyParcel%24LO_01_txtPostcode=" +
                postCodeStr +
                "&ctl00%24MainContent%24psTrackMyParcel%24LO_01_txtReferenceNo=&ctl00%24MainContent%24psTrackMyParcel%24MMDSearchType_LO-01=LO_01_rdbConNo", HttpDefaults.FORM);

        // The second call reaches the same address but carries the built POST body.
        return super.fetchBody(url, request, lastResult, charset, isRedirect, cookieHeaders, context, delivery, position, parseCallback);
    }

    @Override
    public int getId () {
        return R.string.DHLParcelUk;
    }

    @Override
    public int getAltId () {
        return R.string.ShortDHLParcelUk;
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
    public boolean isAcs() {
        return true;
    }

    @Override
    public boolean supportsHistory() {
        return false;
    }

    @Override
    public boolean isCanpar() {
        return true;
    }
}
