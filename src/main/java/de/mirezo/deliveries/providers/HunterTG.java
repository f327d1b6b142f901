/*
 * Tracks consignments by scraping an HTML result page. fetchBody first loads the site's start page
 * through fetchCached and only then requests the tracking page, passing the same CookieJar to
 * both. onResponse normalises the HTML, skips to the event table and walks it row by row. Each row
 * yields a date and an event text that go to addStatusParams with the delivery id and position.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;
import java.util.HashMap;

import helpers.DateParser;

import okhttp3.CookieJar;
import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

import builders.TrackingUrlBuilder;

public class HunterTG extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.HunterTG;
    }

    @Override
    public int getAltId() {
        return R.string.ShortHunterTG;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerHunterTgBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerHunterTgTextColor;
    }

    @Override
    @NonNull
    public String getUrl(final Delivery delivery, final int position, @Nullable final String details) {
        return TrackingUrlBuilder.build(delivery, position,
                true, false, new StringBuilder("http://www.e-go.com.au/quick_track.do?connoteNumber="));
    }

    @Override
    public void onUrlDetected(final Delivery delivery, @NonNull final String url) {
        if (url.contains("e-go.com.au") && url.contains("connoteNumber=")) {
            delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "connoteNumber", false));
        }
    }

    @Override
    public void onResponse(@NonNull final String response, final Delivery delivery,
            final int position, @NonNull final ParseCallback<?, ?, ?> callback) {
        // Whitespace inside cells is trimmed because findBetween returns everything between its
        // markers; otherwise a cell with a newline and spaces before the date would hand that
        // whitespace to DateParser. The second replace trims before every closing td on the page,
        // not only before these cells.
        HtmlScanner scanner = new HtmlScanner(response.replaceAll("<td style=\"padding-right: 10px; text-align: left\">[\\s]+", "<td style=\"padding-right: 10px; text-align: left\">")
                .replaceAll("[\\s]+</td>", "</td>"));
        // Everything up to the header cell naming the agent or driver is skipped, so the header
        // row is not read as an event.
        scanner.skipTo("Agent/Driver");

        // Each pass moves to the next row opening tag and reads that row's cells, with the table
        // end as the stop marker for every search.
        while (scanner.hasMore) {
            scanner.skipTo("<tr>");

            // The date cell is parsed with a 12-hour clock whose AM/PM marker follows the minutes
            // directly, as the h:mma part of the pattern expects.
            final Date eventDate = DateParser.parse("dd/MM/yyyy h:mma", scanner.findBetween("<td style=\"padding-right: 10px; text-align: left\">", "</td>", "</table>"));
            scanner.skipTo("<td style=\"padding-right: 10px; text-align: left\">", "</table>");
            final String event = scanner.findBetween("<td style=\"padding-right: 10px; text-align: left\">", "</td>", "</table>");

            addStatusParams(eventDate, event, null, delivery.getId(), position, false, true);
        }
    }

    @Override
    public String fetchBody(@NonNull final String url, @Nullable final RequestBody requestBody, @Nullable final String contentEncoding,
            @Nullable final String expectedContentType, final boolean supportsETag, @Nullable final HashMap<String, String> additionalHeaders,
            @Nullable final CookieJar context, @NonNull final Delivery delivery,
            final int position, @NonNull final ParseCallback<?, ?, ?> callback) {
        // load the start page before the tracking request
        final boolean result = fetchCached("http://www.e-go.com.au", null, null, supportsETag, additionalHeaders, false, delivery, position, context);
        // If the start page could not be loaded, an empty body is returned and no tracking request
        // is sent at all.
        if (!result) {
            return "";
        }
        // The tracking request gets the caller's original arguments, including the CookieJar that
        // was also handed to the start page load.
        return super.fetchBody(url, requestBody, contentEncoding, expectedContentType, supportsETag, additionalHeaders, context, delivery, position, callback);
    }
}
