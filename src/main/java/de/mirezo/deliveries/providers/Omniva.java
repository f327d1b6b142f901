/*
 * Tracks Omniva shipments through a search API that returns an HTML table, while a
 * language-specific public page is the default link. Both addresses choose from the device
 * language code, where ee and ru get their own path or code and anything else falls back to
 * English. onResponse turns each table row into a status.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import storage.StatusFactory;
import storage.TrackingNumbers;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Omniva extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.Omniva;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerOmnivaBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int position) {
        String locale = Locale.getDefault().getLanguage();
        // A null language fails here with a NullPointerException rather than inside the string
        // switch.
        Objects.requireNonNull(locale);
        // ee and ru get their own path segments; any other code falls back to
        // private/track_and_trace.
        switch (locale) {
            case "ee":
                locale = "abi/jalgimine";
                break;
            case "ru":
                locale = "chastnyj/otslezhivanie_posylki";
                break;
            default:
                locale = "private/track_and_trace";
                break;
        }
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("https://www.omniva.ee/").append(locale).append("?barcode="));
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String concatTrackingNumber) {
        final String locale = Locale.getDefault().getLanguage();
        Objects.requireNonNull(locale);
        String lang = "eng";
        // ee maps to est and ru to rus; with no default branch, every other language keeps eng.
        switch (locale) {
            case "ee":
                lang = "est";
                break;
            case "ru":
                lang = "rus";
                break;
        }
        return new StringBuilder("https://www.omniva.ee/api/search.php?search_barcode=")
                .append(TrackingNumbers.getTrackingId(delivery, position, true, false))
                .append("&lang=").append(lang).toString();
    }

    @Override
    public void onResponse(final String html, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
        final HtmlScanner column = new HtmlScanner(html);
        final ArrayList<Status> statuses = new ArrayList<>();
        // Only the first table is read: the scanner enters it and moves to its first row, and each
        // later search is bounded by the closing table tag.
        column.skipTo("<table");
        column.skipTo("<tr", "</table>");
        while (column.hasMore) {
            // Each row is read as five cells in order: event, date, location, an unused fourth
            // cell and status.
            final String event = TextUtils.clean(column.findBetween("<td>", "</td>", "</table>")),
                    d = TextUtils.clean(column.findBetween("<td>", "</td>", "</table>")),
                    location = TextUtils.clean(column.findBetween("<td>", "</td>", "</table>"));
            // the fourth column is skipped
            column.findBetween("<td>", "</td>", "</table>");
            final String status = TextUtils.clean(column.findBetween("<td>", "</td>", "</table>"));
            // The pattern d.M.y H:m accepts one- or two-digit day, month, hour and minute.
            final Date date = DateParser.parse("d.M.y H:m", d);
            // Event and status are joined with " (" and ")" as wrappers for the status, so event A
            // with status B becomes A (B).
            statuses.add(StatusFactory.create(delivery.getId(), date, TextUtils.joinWrapped(event, status, " (", ")"), location, position));
            column.skipTo("<tr", "</table>");
        }
        addStatuses(statuses, true, false, true);
    }
}
