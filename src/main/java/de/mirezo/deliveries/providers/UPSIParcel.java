/*
 * Scrapes an HTML tracking page into statuses and fills in dates the page leaves blank. onResponse
 * collects each result block's date, multi-line event text and optional city line into a local
 * list through StatusAdder. Only after the loop does it hand the whole list to addStatuses, so an
 * entry can still be re-dated once the block after it has been read. onUrlDetected takes the
 * tracking number from links using any of three parameter spellings.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.StatusAdder;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import storage.StatusFactory;

import tasks.ParseCallback;

import helpers.DateParser;
import helpers.TextUtils;

import parsing.HtmlScanner;

public class UPSIParcel extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId() {
        return R.string.DisplayUPSIParcel;
    }

    @Override
    public String getUrl(final Delivery delivery, final int action, final String extraInfo) {
        return builders.TrackingUrlBuilder.build(delivery, action, true, false, new StringBuilder("https://tracking.i-parcel.com/?TrackingNumber="));
    }

    @Override
	public void onResponse(final String response, final Delivery delivery, final int action, final ParseCallback<?, ?, ?> cb) {
        final HtmlScanner html = new HtmlScanner(response);
        final ArrayList<Status> statuses = new ArrayList<>();
        // Set after a block with no date, so that the next dated block re-dates the status just
        // added for it; it lives outside the loop because it links consecutive blocks.
        boolean newYear = false;
        html.skipTo("trackingResults");
        // Moves to the first result block; the footer marker bounds every search in this method.
        html.skipTo("result\"", "footer\"");
        while (html.hasMore) {
            // The HTML-stripped text returned by skipTo serves as the date, and the raw text up to
            // the event marker starts the status.
            String date = TextUtils.stripHtml(html.skipTo("trackCont date", "footer\""), true);
            String status = html.skipTo("trackCont event ", "footer\"");
            Date previousDate = null;
            String details = null;
            // Lines are read until the status contains </div>: a line with city" becomes the
            // details, any other line is appended to the status after a space.
            while (html.hasMore) {
                final String text = html.nextLine("footer\"");
                if (StringUtils.contains(text, "city\"")) details = TextUtils.clean(text);
                else status = new StringBuilder(status).append(" ").append(StringUtils.trim(text)).toString();
                if (StringUtils.contains(status, "</div>")) break;
            }
            // a status without a date gets the date of the following status plus one millisecond
            Date parsedDate;
            // A blank date falls back to StatusFactory.lastDate for this delivery; a second blank
            // block in a row also rewrites the previous status to that date.
            if (StringUtils.isEmpty(date)) {
                parsedDate = StatusFactory.lastDate(delivery.getId(), action, false, true);
                if (newYear) previousDate = parsedDate;
                else newYear = true;
            } else {
                // adjustYear is needed because the pattern EEE. d MMM H:m has no year field.
                parsedDate = DateParser.adjustYear(DateParser.parse("EEE. d MMM H:m", date));
                if (newYear) {
                    // E.g. a parsed time of 10:00:00.000 gives the preceding undated status
                    // 10:00:00.001.
                    if (parsedDate != null) previousDate = new Date(parsedDate.getTime() + 1);
                    else {
                        // If this date also fails to parse, both this status and the previous one
                        // take lastDate.
                        parsedDate = StatusFactory.lastDate(delivery.getId(), action, false, true);
                        previousDate = parsedDate;
                    }
                    newYear = false;
                } else if (parsedDate == null) parsedDate = StatusFactory.lastDate(delivery.getId(), action, false, true);
            }

            // previousDate is only set after an earlier block, and it overwrites the DATE of the
            // last status in the list with its DateParser.format form.
            if (previousDate != null) {
                final Status lastStatus = statuses.get(statuses.size() - 1);
                date = DateParser.format(previousDate);
                lastStatus.set(Status.DATE, date);
            }

            StatusAdder.add(delivery, parsedDate, TextUtils.clean(status), details, action, statuses);
            html.skipTo("result\"", "footer\"");
        }
        // All statuses go out together after the loop, so the re-dating above can still change
        // earlier entries.
        addStatuses(statuses, true, false, true);
    }

    @Override
    public int getId() {
        return R.string.UPSIParcel;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerUpsTextColor;
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // The parameter spellings TrackingNumber, trackingnumber and track are tried in that
        // order; a link with none of them leaves the delivery unchanged.
        if (url.contains("i-parcel.com")) {
            if (url.contains("TrackingNumber=")) {
                final String number = extractUrlParam(url, "TrackingNumber", false);
                delivery.set(Delivery.TRACKING_ID, number);
            } else if (url.contains("trackingnumber=")) {
                final String number = extractUrlParam(url, "trackingnumber", false);
                delivery.set(Delivery.TRACKING_ID, number);
            } else if (url.contains("track=")) {
                final String number = extractUrlParam(url, "track", false);
                delivery.set(Delivery.TRACKING_ID, number);
            }
        }
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerUpsBackgroundColor;
    }
}
