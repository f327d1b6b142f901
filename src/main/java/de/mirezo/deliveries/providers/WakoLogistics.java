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

import strings.StringAppender;

import store.StatusFactory;

import tasks.ParseCallback;

import util.DateParser;
import util.TextUtils;

import xd.d0_2;

import parsing.HtmlScanner;

public class WakoLogistics extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public String getUrl(final Delivery delivery, final int action, final String extraInfo) {
        return builders.TrackingUrlBuilder.append(delivery, action, true, false, android.support.v4.media.a_2.a("http://tracking.wakologistics.com/TrackingCustomer.aspx?sTrackAWB="));
    }

    @Override
	public void onResponse(final String response, final Delivery delivery, final int action, final ParseCallback<?, ?, ?> cb) {
        final ArrayList<Status> statuses = new ArrayList<>();
        // Whitespace after tags is removed and each tag starting with t goes on a new line for the
        // line-based scanner.
        final HtmlScanner html = new HtmlScanner(response.replaceAll(">[\\s]+", ">").replace("<t", "\n<t"));

        html.skipTo("grdShipmentDetails");

        while (html.hasMore) {
            final String datetime = TextUtils.clean(html.extract("<td align=\"center\">", "</td>"));
            final String description = TextUtils.clean(html.extract("<td align=\"center\">", "</td>"));
            // The third cell is skipped; location comes from the fourth.
            html.extract("<td align=\"center\">", "</td>");
            final String location = TextUtils.clean(html.extract("<td align=\"center\">", "</td>"));

            // Dates are day-first with seconds, for example "07-05-2023 09:30:00".
            final Date date = DateParser.parse("dd-MM-yyyy HH:mm:ss", datetime);
            statuses.add(StatusFactory.create(delivery.getId(), date, location, description, action));

            html.skipTo("<tr");
        }

        addStatuses(statuses, true, false, true);
    }

    @Override
    public int getId() {
        return R.string.WakoLogistics;
    }

    @Override
    public String fetchBody(String url, d0_2 postData, String charset, String userAgent, boolean keepCookies, HashMap<String, String> headers, xd.o_2 rct, Delivery delivery, int action, ParseCallback<?, ?, ?> cb) {
        String body;

        // The hidden form fields from the first page are cached in responseBody and reused while
        // the cache is valid, which saves one request.
        if (!isCacheValid()) {
            body = super.fetchBody(url, postData, charset, userAgent, keepCookies, headers, rct, delivery, action, cb);
            if (pe.b_2.r(body)) return "";

            final HtmlScanner html = new HtmlScanner(body);
            // Without the hidden form fields the tracking POST cannot be built, so an empty body
            // is returned.
            final String formQuery = buildFormQueryPlain(html, "<form name=\"form1\"", "<input type=\"hidden\"", "/>", "</form>");
            if (pe.b_2.r(formQuery)) {
                Logger.get(Deliveries.getContext()).log("WakoLogistics.getResult: failed to get params");
                return "";
            }

            responseBody = formQuery;
            responseTime = System.currentTimeMillis();
        }

        // The tracking POST is the cached form fields plus the number and fixed option and button
        // values.
        final String trackingUrl = builders.DeliveryUrlBuilderWithSuffix.append(delivery, action, true, false, StringAppender.concat(responseBody, "&txtNumbers="), "&rblOptions=0&btnContinue=Continue");
        final d0_2 trackingPost = d0_2.c(trackingUrl, HttpDefaults.MEDIA_TYPE);
        body = super.fetchBody(url, trackingPost, charset, userAgent, keepCookies, headers, rct, delivery, action, cb);
        if (pe.b_2.r(body)) return "";

        final HtmlScanner html = new HtmlScanner(body);
        html.skipTo("grdShipmentList");
        html.skipToBefore("<th", "</table>");
        // The shipment list links to a detail page; the first link after the header row is used.
        String viewLink = html.extractBefore("<a href='", "'", "</table>");
        if (pe.b_2.r(viewLink)) return "";

        if (viewLink.startsWith("/")) viewLink = viewLink.substring(1);
        if (!viewLink.startsWith("http")) viewLink = helpers.StringJoiner.join("http://tracking.wakologistics.com/", viewLink);

        body = super.fetchBody(viewLink, null, charset, userAgent, keepCookies, headers, rct, delivery, action, cb);
        return body;
    }

    @Override
    public int getAltId() {
        return R.string.ShortWakoLogistics;
    }

    @Override
    public int getDescriptionId() {
        return R.color.providerWakoLogisticsTextColor;
    }

    @Override
    public int getShortNameId() {
        return android.R.color.white;
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        if (url.contains("wakologistics.com") && url.contains("sTrackAWB=")) {
            final String number = buildParamString(url, "sTrackAWB", false);
            delivery.set(Delivery.TRACKING_ID, number);
        }
    }
}
