/*
 * Scrapes the Austrian Hermes tracking page, where getUrl passes the tracking id as a query
 * parameter. onResponse normalises the HTML, jumps to the "Sendungsverlauf" table and reads a date
 * cell and a status cell from each row. The resulting statuses are added as one batch, and
 * onUrlDetected pulls the id back out of such a link.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;

import storage.StatusFactory;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class HermesAt extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.HermesAt;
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
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("https://www.myhermes.at/privatkunden/sendung-verfolgen/sendungsstatus-abfragen.html?tx_webservices_tracking[id]="));
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        String statusString, infoString, locString;
        Date customDate;
        final ArrayList<Status> statuses = new ArrayList<>();
        // Puts a newline between a tag and a following tag that starts with t or /, so "</td>
        // <td>" becomes "</td>\n<td>". Every br variant is rewritten to "<br/>" with the
        // whitespace after it removed, so the "<br/>" splits below match.
        final HtmlScanner infoScanner = new HtmlScanner(response.replaceAll(">[\\s]*<([t/]+)", ">\n<$1").replaceAll("<br[ /]*>[\\s]*", "<br/>"));
        infoScanner.skipTo("<caption>Sendungsverlauf");
        // Moves to the first table row, stopping at the end of the table body.
        infoScanner.skipTo("<tr", "</tbody>");
        while (infoScanner.hasMore) {
            infoString = infoScanner.findBetween("<td>", "</td>", "</tbody>");
            statusString = infoScanner.findBetween("<td>", "</td>", "</tbody>");
            customDate = DateParser.parse("d.M.y, H:m", infoString);
            // The status cell holds the status text, then "<br/>", then the location. The location
            // may start with an "Ort:" prefix, which is removed.
            locString = StringUtils.substringAfter(statusString, "<br/>");
            statusString = TextUtils.clean(StringUtils.substringBefore(statusString, "<br/>"));
            locString = StringUtils.contains(locString, "Ort:") ? StringUtils.substringAfter(locString, "Ort:") : locString;
            locString = TextUtils.clean(locString);
            statuses.add(StatusFactory.create(delivery.getId(), customDate, statusString, locString, position));
        }
        // All rows are handed over together once the loop ends.
        addStatuses(statuses, true, false, true);
    }

    @Override
    public void onUrlDetected(final Delivery d, final String url) {
        String trackingId;
        if (url.contains("myhermes.at") && url.contains("tx_webservices_tracking[id]=")) {
            trackingId = extractUrlParam(url, "tx_webservices_tracking[id]", false);
            d.set(Delivery.TRACKING_ID, trackingId);
        }
    }
}
