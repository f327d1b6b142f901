/*
 * Tracks through a three-request form exchange in fetchBody, then parses the final detail page in
 * onResponse. fetchBody first loads the tracking page to collect its hidden form inputs and caches
 * that query in the inherited responseBody and responseTime. It then posts the query with the
 * tracking number, follows the first result link and returns that page. An empty answer at any
 * step yields an empty string. onResponse reads the shipment detail grid into statuses and adds
 * them in one call.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import storage.StatusFactory;

import tasks.ParseCallback;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;

import parsing.HtmlScanner;

public class WakoLogistics extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public String getUrl(final Delivery delivery, final int action, final String extraInfo) {
        return builders.TrackingUrlBuilder.build(delivery, action, true, false, new StringBuilder("http://tracking.wakologistics.com/TrackingCustomer.aspx?sTrackAWB="));
    }

    @Override
	public void onResponse(final String response, final Delivery delivery, final int action, final ParseCallback<?, ?, ?> cb) {
        final ArrayList<Status> statuses = new ArrayList<>();
        // Whitespace after each tag is removed and a newline put before every <t tag, so rows and
        // cells sit on separate lines.
        final HtmlScanner html = new HtmlScanner(response.replaceAll(">[\\s]+", ">").replace("<t", "\n<t"));

        html.skipTo("grdShipmentDetails");

        while (html.hasMore) {
            // Cells are read in order: date, description, a third column that is read and
            // discarded, then location.
            final String datetime = TextUtils.clean(html.findBetween("<td align=\"center\">", "</td>"));
            final String description = TextUtils.clean(html.findBetween("<td align=\"center\">", "</td>"));
            html.findBetween("<td align=\"center\">", "</td>");
            final String location = TextUtils.clean(html.findBetween("<td align=\"center\">", "</td>"));

            // Day-month-year with seconds; the status is built through StatusFactory and collected
            // rather than added one at a time.
            final Date date = DateParser.parse("dd-MM-yyyy HH:mm:ss", datetime);
            statuses.add(StatusFactory.create(delivery.getId(), date, description, location, action));

            html.skipTo("<tr");
        }

        addStatuses(statuses, true, false, true);
    }

    @Override
    public int getId() {
        return R.string.WakoLogistics;
    }

    @Override
    public String fetchBody(String url, RequestBody postData, String charset, String userAgent, boolean keepCookies, HashMap<String, String> headers, okhttp3.CookieJar cookieJar, Delivery delivery, int action, ParseCallback<?, ?, ?> cb) {
        String body;

        // The hidden form fields are fetched only when isCacheValid returns false; otherwise the
        // query stored by an earlier call is reused and the first request is skipped.
        if (!isCacheValid()) {
            body = super.fetchBody(url, postData, charset, userAgent, keepCookies, headers, cookieJar, delivery, action, cb);
            if (StringUtils.isEmpty(body)) return "";

            final HtmlScanner html = new HtmlScanner(body);
            // Joins the hidden inputs of form1 into one query string so they can be posted back
            // with the search.
            final String formQuery = buildSingleLineFormQuery(html, "<form name=\"form1\"", "<input type=\"hidden\"", "/>", "</form>");
            if (StringUtils.isEmpty(formQuery)) {
                Logger.get(Deliveries.getContext()).error("WakoLogistics.getResult: failed to get params");
                return "";
            }

            // Cached in inherited fields together with the fetch time, and reused by later calls
            // until isCacheValid returns false.
            responseBody = formQuery;
            responseTime = System.currentTimeMillis();
        }

        // The search post is the cached form query plus txtNumbers with the tracking id and fixed
        // option and button fields, sent to the same URL as the first request.
        final String trackingUrl = builders.TrackingUrlBuilder.build(delivery, action, true, false, new StringBuilder(responseBody).append("&txtNumbers="), "&rblOptions=0&btnContinue=Continue");
        final RequestBody trackingPost = RequestBody.create(trackingUrl, HttpDefaults.FORM);
        body = super.fetchBody(url, trackingPost, charset, userAgent, keepCookies, headers, cookieJar, delivery, action, cb);
        if (StringUtils.isEmpty(body)) return "";

        final HtmlScanner html = new HtmlScanner(body);
        html.skipTo("grdShipmentList");
        // After the header row only the first result row's link is taken; no link means an empty
        // result.
        html.skipTo("<th", "</table>");
        String viewLink = html.findBetween("<a href='", "'", "</table>");
        if (StringUtils.isEmpty(viewLink)) return "";

        // A leading slash is dropped and the tracking host prefixed; a link already starting with
        // http is kept as it is.
        if (viewLink.startsWith("/")) viewLink = viewLink.substring(1);
        if (!viewLink.startsWith("http")) viewLink = "http://tracking.wakologistics.com/" + viewLink;

        // The detail page is requested without a body, and its HTML is what onResponse later
        // parses.
        body = super.fetchBody(viewLink, null, charset, userAgent, keepCookies, headers, cookieJar, delivery, action, cb);
        return body;
    }

    @Override
    public int getAltId() {
        return R.string.ShortWakoLogistics;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerWakoLogisticsTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // Only links on this host carrying sTrackAWB set the tracking id.
        if (url.contains("wakologistics.com") && url.contains("sTrackAWB=")) {
            final String number = extractUrlParam(url, "sTrackAWB", false);
            delivery.set(Delivery.TRACKING_ID, number);
        }
    }
}
