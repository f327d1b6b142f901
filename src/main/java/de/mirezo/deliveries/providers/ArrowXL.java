/*
 * Tracks deliveries that need both a tracking number and a post code. onUrlDetected takes both
 * from either a query-string link or a path-style link. getUrl puts them back into one query URL.
 * onResponse reads the date and status of each row of the tracking table into one list for
 * addStatuses.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;

import storage.StatusFactory;
import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class ArrowXL extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.ArrowXL;
    }

    @Override
    public int getAltId() {
        return R.string.ShortArrowXL;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerArrowXlBackgroundColor;
    }

    @ColorRes
    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public boolean isAsm() {
        return true;
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        if (!url.contains("askaxl.co.uk")) {
            return;
        }

        // "ostcode=" matches both "Postcode=" and "postcode=", whatever the case of the first
        // letter. Both values are stored only when "upi=" is also present.
        if (url.contains("upi=") && url.contains("ostcode=")) {
            final String trackingId = extractUrlParam(url, "upi", false);
            delivery.set(Delivery.TRACKING_ID, trackingId);
            final String postCode = extractUrlParam(url, "ostcode", false);
            delivery.set(Delivery.POST_CODE, postCode);
        } else if (url.contains("trk/")) {
            final String trackingId = extractDecoded(url, "trk/", "/", true);
            delivery.set(Delivery.TRACKING_ID, trackingId);
            if (StringUtils.isNotEmpty(delivery.getTrackingId())) {
                final String postCode = extractDecoded(url, delivery.getTrackingId() + "/", "/", false);
                delivery.set(Delivery.POST_CODE, postCode);
            }
        }
    }

    @NonNull
    @Override
    public String getUrl(final Delivery delivery, final int position, final String language) {
        // The URL is built by hand rather than through TrackingUrlBuilder. Both values are
        // appended exactly as TrackingNumbers returns them, for example
        // "upi=AB123&Postcode=M11AA".
        return "https://" + "askaxl.co.uk/tracking?upi=" + TrackingNumbers.getTrackingId(delivery, position, true, false) + "&" + "Postcode=" + TrackingNumbers.getPostCode(delivery, position, true, false);
    }

    @Override
    public void onResponse(final String html, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
        final HtmlScanner htmlScanner = new HtmlScanner(html);

        final ArrayList<Status> statuses = new ArrayList<>();

        // Moves to the element whose class starts "wismo-table" and then to its table. If no table
        // follows before "</table>", hasMore stays false and no row is read.
        htmlScanner.skipTo("\"wismo-table");
        htmlScanner.skipTo("<table", "</table>");
        while (htmlScanner.hasMore) {
            // The date cell is the one marked nowrap. The status is the next plain "<td>" cell in
            // the same row.
            final String date = TextUtils.stripHtml(htmlScanner.findBetween("nowrap\">", "</td>", "</table>"), true);
            final String status = TextUtils.clean(htmlScanner.findBetween("<td>", "</td>", "</table>"));

            // The date text has no year. For example, "3-Mar 14:05" leaves it to adjustYear to
            // supply one.
            final Date c = DateParser.adjustYear(DateParser.parse("d-MMM HH:mm", date));

            // These rows carry no location, so the place is passed as null.
            statuses.add(StatusFactory.create(delivery.getId(), c, status, null, position));

            // Moves to the next row. Without one before "</table>", the loop ends.
            htmlScanner.skipTo("<tr", "</table>");
        }

        // Called once, after all rows are in the list, even when the list is empty.
        addStatuses(statuses, true, false, true);
    }
}
