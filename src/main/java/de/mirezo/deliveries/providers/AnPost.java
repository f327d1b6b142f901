/*
 * Tracks parcels by reading the tracking number from detected links, building a history URL, and
 * parsing timeline items from the page. The response is first reshaped so that each paragraph or
 * div starts on its own line. Each item is then scanned for a date line and a location line. Every
 * parsed item is handed to addStatusParams at once, rather than collected into a list.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class AnPost extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.AnPost;
    }

    @Override
    public int getAltId() {
        return R.string.ShortAnPost;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerAnPostBackgroundColor;
    }

    @ColorRes
    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // Either domain may appear anywhere in the URL, and any other URL leaves the delivery
        // unchanged.
        if (!StringUtils.containsAny(url, "anpost.com", "anpost.ie")) {
            return;
        }

        // The query keys are tried in order "item", "trackcode", "sender", and the first one
        // present supplies the tracking id. A URL with none of them stores nothing.
        if (url.contains("item=")) {
            final String trackingId = extractUrlParam(url, "item", false);
            delivery.set(Delivery.TRACKING_ID, trackingId);
        } else if (url.contains("trackcode=")) {
            final String trackingId = extractUrlParam(url, "trackcode", false);
            delivery.set(Delivery.TRACKING_ID, trackingId);
        } else if (url.contains("sender=")) {
            final String trackingId = extractUrlParam(url, "sender", false);
            delivery.set(Delivery.TRACKING_ID, trackingId);
        }
    }

    @NonNull
    @Override
    public String getUrl(final Delivery delivery, final int position, final String language) {
        return TrackingUrlBuilder.build(delivery, position, true, false,
                "https://www.anpost.com/Post-Parcels/Track/History?item=");
    }

    @Override
    public void onResponse(final String html, final Delivery delivery, final int position,
                           final ParseCallback<?, ?, ?> callback) {
        // The regex puts a newline between a closing ">" and a following "<p" or "<div", dropping
        // any whitespace there. For example, "> <p" becomes ">\n<p". This puts each such element
        // on its own line before scanning.
        final HtmlScanner htmlScanner = new HtmlScanner(html.replaceAll(">[\\s]*<(p|div)", ">\n<$1"));

        htmlScanner.skipTo("timeline__item");

        while (htmlScanner.hasMore) {
            // Each read stops at "<!--" as its limit. The date comes from the "m0" paragraph and
            // the location from the "small" paragraph that follows it.
            final String date = TextUtils.clean(htmlScanner.findBetween("m0\">", "</p>", "<!--"));
            final String location = htmlScanner.findBetween("small\">", "</p>", "<!--");

            // The text must read as two-digit day, English month name, two-digit year and 24-hour
            // time, because Locale.UK supplies the month names.
            final Date d = DateParser.parse("dd MMMMM yy HH:mm", date, Locale.UK);

            // The location text holds the status, then "</strong>", then the place. For
            // "<strong>Delivered</strong> Dublin 2,", the status is cleaned from the part before
            // the tag and the place from " Dublin 2,". Without "</strong>", the whole text becomes
            // the status and the place is null.
            String status = TextUtils.clean(StringUtils.substringBefore(location, "</strong>"));
            String place;
            if (StringUtils.contains(location, "</strong>")) {
                place = TextUtils.clean(StringUtils.substringAfter(location, "</strong>"));
            } else {
                place = null;
            }
            // A trailing comma is removed and the rest trimmed, so "Dublin 2," becomes "Dublin 2".
            // A null place skips this, since StringUtils.endsWith returns false for null.
            if (StringUtils.endsWith(place, ",")) {
                place = StringUtils.trim(StringUtils.substringBeforeLast(place, ","));
            }
            addStatusParams(d, status, place, delivery.getId(), position, false, true);

            // Advances to the next timeline item. Once none is found before "<!--", hasMore ends
            // the loop.
            htmlScanner.skipTo("timeline__item", "<!--");
        }
    }
}
