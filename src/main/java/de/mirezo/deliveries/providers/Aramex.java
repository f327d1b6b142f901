/*
 * Tracks shipments by reading ShipmentNumber from detected links, building a results URL in Arabic
 * or English, and parsing the shipment history table. onResponse reads a Date, a Location and an
 * Activity cell per row through readCell, which joins multi-line cells. It collects the results
 * into one list for addStatuses. The app language decides both the URL path and the locale used to
 * parse dates, so the two stay in step.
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
import java.util.Locale;

import language.LanguageChecker;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.StatusAdder;
import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Aramex extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.Aramex;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerAramexBackgroundColor;
    }

    @ColorRes
    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // Both the host and the "ShipmentNumber=" parameter must be present. Otherwise the
        // delivery is left unchanged.
        if (!url.contains("aramex.com") || !url.contains("ShipmentNumber=")) {
            return;
        }
        final String trackingId = extractUrlParam(url, "ShipmentNumber", false);
        delivery.set(Delivery.TRACKING_ID, trackingId);
    }

    @NonNull
    @Override
    public String getUrl(final Delivery delivery, final int position, final String language) {
        // Arabic as the app language selects the "sa/ar" path. Every other language selects
        // "us/en".
        return TrackingUrlBuilder.build(delivery, position, true, false, "https://www." + "aramex.com/" + (LanguageChecker.isLanguage("ar") ? "sa/ar" : "us/en") + "/track/results?ShipmentNumber=");
    }

    @Override
    public void onResponse(final String html, final Delivery delivery, final int position,
                           final ParseCallback<?, ?, ?> callback) {
        final HtmlScanner htmlScanner = new HtmlScanner(html);
        // The parse locale matches the page language picked in getUrl, so month names and AM/PM
        // markers in the Arabic page parse with an "ar" locale.
        final Locale locale = LanguageChecker.isLanguage("ar") ? new Locale("ar") : Locale.US;

        final ArrayList<Status> statuses = new ArrayList<>();

        // Moves first to "shipment-history" and then to the table after it, so other tables
        // earlier in the page are not read.
        htmlScanner.skipToAll(new String[]{"shipment-history", "<table"});

        while (htmlScanner.hasMore) {

            // The three cells are read in this fixed order, each search bounded by "</table>". If
            // a row's cells came in another order, the date, location and activity would be taken
            // from different rows.
            htmlScanner.skipTo("<td data-heading=\"Date\">", "</table>");
            final String date = readCell(htmlScanner);

            htmlScanner.skipTo("<td data-heading=\"Location\">", "</table>");
            final String city = readCell(htmlScanner);

            htmlScanner.skipTo("<td data-heading=\"Activity\">", "</table>");
            final String activity = readCell(htmlScanner);

            // The pattern expects day, abbreviated month, year, 12-hour hour and minute, and an
            // AM/PM marker. The activity becomes the status text and the location cell the place.
            StatusAdder.add(
                    delivery,
                    DateParser.parse("d MMM y h:m a", date, locale),
                    activity,
                    city,
                    position,
                    statuses
            );
        }

        // Called once, after every row has been read into the list.
        addStatuses(statuses, true, false, true);
    }

    /**
     * Reads from the scanner's current position, which must be just inside a cell, and advances it
     * past the cell's last line. Lines are trimmed and joined with one space. For example, "North"
     * and "Hub</td>" become "North Hub</td>" before cleaning. The scan also stops when the scanner
     * reaches "</table>" or runs out.
     */
    public final String readCell(final HtmlScanner htmlScanner) {
        String cell = htmlScanner.nextLine("</table>");
        // A cell may span several lines, so keep reading until its closing tag
        while (htmlScanner.hasMore && !StringUtils.containsIgnoreCase(cell, "</td>")) {
            cell = StringUtils.trim(cell) + " " + htmlScanner.nextLine("</table>");
        }
        return StringUtils.trim(TextUtils.clean(cell));
    }
}
