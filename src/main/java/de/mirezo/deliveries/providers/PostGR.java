/*
 * Fetches a tracking results page whose path carries the language and the tracking id, scrapes its
 * table rows into statuses, and reads tracking ids from links. Statuses are collected into a list
 * and handed to addStatuses in one call once the whole table has been read.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import tasks.ParseCallback;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;

import language.LanguageChecker;

import storage.StatusFactory;
import storage.TrackingNumbers;

import helpers.DateParser;
import helpers.TextUtils;

import parsing.HtmlScanner;

public class PostGR extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    public PostGR() {
    }

    @Override
    public String getUrl(final Delivery pDelivery, final int pNotificationId, final String pEmailAddress) {
        // Uses "el-GR" when the app language is Greek and "en-GB" otherwise.
        return "https://itemsearch.elta.gr/" + (LanguageChecker.isLanguage("el") ? "el-GR" : "en-GB") + "/Query/Direct/" + TrackingNumbers.getTrackingId(pDelivery, pNotificationId, true, false);
    }

    @Override
    public void onResponse(final String pResponse, final Delivery pDelivery, final int pNotificationId, final ParseCallback<?, ?, ?> pCallback) {
        final HtmlScanner scanner = new HtmlScanner(pResponse);
        final ArrayList<Status> statuses = new ArrayList<>();
        // Scanning starts at the table's class marker, and each row yields three cells: date,
        // description and location.
        scanner.skipTo("table-responsived");
        while (scanner.hasMore) {
            // Each cell runs from the end of its opening tag ('">') to "</td>", bounded by
            // "</table>". Markup is stripped from the date and location, while the description is
            // only cleaned.
            final String dateStr = TextUtils.stripHtml(scanner.findBetween("\">", "</td>", "</table>"), true);
            final String info = TextUtils.clean(scanner.findBetween("\">", "</td>", "</table>"));
            final String location = TextUtils.stripHtml(scanner.findBetween("\">", "</td>", "</table>"), true);
            // The single-letter fields accept unpadded values, so both "5/3" and "05/03" day/month
            // forms parse.
            final Date date = DateParser.parse("d/M/y H:m", dateStr);
            statuses.add(StatusFactory.create(pDelivery.getId(), date, info, location, pNotificationId));
            // Advances to the next row. When no "<tr" remains before "</table>", hasMore ends the
            // loop.
            scanner.skipTo("<tr", "</table>");
        }
        // The list is handed over even when no row was found.
        addStatuses(statuses, true, false, true);
    }

    @Override
    public int getId() {
        return R.string.PostGR;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostGrBackgroundColor;
    }

    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
        // The ItemID and qc query parameters are tried, in that order, before the "Direct/" path
        // form, which is read up to the next "/".
        if (pUrl.contains("elta.gr")) {
            if (pUrl.contains("ItemID=")) {
                final String trackingId = extractUrlParam(pUrl, "ItemID", false);
                pDelivery.set(Delivery.TRACKING_ID, trackingId);
            } else if (pUrl.contains("qc=")) {
                final String trackingId = extractUrlParam(pUrl, "qc", false);
                pDelivery.set(Delivery.TRACKING_ID, trackingId);
            } else if (pUrl.contains("Direct/")) {
                final String trackingId = extractDecoded(pUrl, "Direct/", "/", false);
                pDelivery.set(Delivery.TRACKING_ID, trackingId);
            }
        }
    }

}
