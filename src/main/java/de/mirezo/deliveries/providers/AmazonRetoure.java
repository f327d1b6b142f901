/*
 * Tracks return shipments in three steps. It takes a return tracking id out of a detected URL,
 * builds a regional returns-tracking URL, and turns the response table into statuses.
 * onUrlDetected stores the id in Delivery.TRACKING_ID. getUrl passes the delivery and position to
 * TrackingUrlBuilder with a base ending in "/returns/track/". onResponse reads each table row into
 * a shared list and hands that list to addStatuses once, after the last row.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import language.LanguageChecker;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.StatusAdder;
import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class AmazonRetoure extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.AmazonRetoure;
    }

    @Override
    public int getAltId() {
        return R.string.ShortAmazonRetoure;
    }

    @Override
    public int getStringId() {
        return R.string.DisplayAmazonRetoure;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.black;
    }

    @ColorRes
    @Override
    public int getTextColorId() {
        return R.color.providerAmazonTextColor;
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // Only URLs containing "amazon." are used, and url must be non-null. "/returns/track/" is
        // checked before "/rml/", so a URL with both takes the segment after "/returns/track/". A
        // URL with neither leaves the delivery unchanged.
        if (url.contains("amazon.")) {
            if (url.contains("/returns/track/")) {
                final String trackingId = extractDecoded(url, "/returns/track/", "/", false);
                delivery.set(Delivery.TRACKING_ID, trackingId);
            } else if (url.contains("/rml/")) {
                final String trackingId = extractDecoded(url, "/rml/", "/", false);
                delivery.set(Delivery.TRACKING_ID, trackingId);
            }
        }
    }

    @NonNull
    @Override
    public String getUrl(final Delivery delivery, final int position, final String language) {
        String locale = Locale.getDefault().getLanguage().toLowerCase();
        locale = StringUtils.equalsAny(locale, "de", "es", "it", "fr", "nl") ? locale : "co.uk";
        return TrackingUrlBuilder.build(delivery, position, true, false,
                "https://www.amazon." + locale + "/spr/returns/track/");
    }

    @Override
    public void onResponse(final String html, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
        final HtmlScanner htmlScanner = new HtmlScanner(html);
        // Moves to the returns table, then past "</tr>" and "<tr>" in turn, with "</table>" as the
        // limit, so reading starts after the first row.
        htmlScanner.skipTo("<table class=\"a-normal a-span12\">");
        htmlScanner.skipToAll(new String[]{"</tr>", "<tr>"}, "</table>");
        final String language = LanguageChecker.getLanguage();
        final DateFormat df;
        // The pattern follows the app language, but the device default Locale parses month names
        // and AM/PM markers. For "de", the joined cells must read as two-digit day, period, month
        // name, year, then 12-hour time with a marker. "it" and "nl" share one pattern through the
        // fall-through. The default case passes no locale.
        switch (language) {
            case "de":
                df = DateParser.formatFor("dd. MMMMM yyyy hh:mm a", Locale.getDefault());
                break;
            case "es":
                df = DateParser.formatFor("dd MMM. yyyy hh:mm a", Locale.getDefault());
                break;
            case "fr":
                df = DateParser.formatFor("dd MMMMM yyyy hh:mm a", Locale.getDefault());
                break;
            case "it":
            case "nl":
                df = DateParser.formatFor("dd MMM yyyy hh:mm a", Locale.getDefault());
                break;
            default:
                df = DateParser.formatFor("dd MMM, yyyy hh:mm a");
                break;
        }
        final ArrayList<Status> statuses = new ArrayList<>();
        while (htmlScanner.hasMore) {
            // The first two cells are joined with a space to form one date string. Keep the reads
            // in this order, because each findBetween moves the scanner forward.
            final Date date = DateParser.parse(df, TextUtils.stripHtml(htmlScanner.findBetween("<div class=\"a-section a-text-left\">", "</div>", "</table>"), true) + " " + TextUtils.stripHtml(htmlScanner.findBetween("<div class=\"a-section a-text-left\">", "</div>", "</table>"), true));
            // The third cell is the location. The placeholder values "NO_VALUE" and "---", in any
            // letter case, become null, so no placeholder is stored as a place.
            String location = TextUtils.stripHtml(htmlScanner.findBetween(
                    "<div class=\"a-section a-text-left\">",
                    "</div>",
                    "</table>"), true);
            if (StringUtils.equalsAnyIgnoreCase(location, "NO_VALUE", "---")) {
                location = null;
            }
            // The fourth cell, read after the location, is the status text. Each row is appended
            // to the shared statuses list and not saved on its own.
            StatusAdder.add(
                    delivery,
                    date,
                    TextUtils.stripHtml(htmlScanner.findBetween(
                            "<div class=\"a-section a-text-left\">",
                            "</div>",
                            "</table>"), true),
                    location,
                    position,
                    statuses
            );
            // Moves to the next row; when no "<tr" is found before the table ends, hasMore stops
            // the loop.
            htmlScanner.skipTo("<tr", "</table>");
        }
        // Called once, after the loop, with every row collected, including when the table had no
        // rows.
        addStatuses(statuses, true, false, true);
    }
}
