/*
 * Turns a Bluecare Express tracking page into dated status entries for a delivery. getUrl appends
 * the tracking id to a query-string URL. onResponse walks the HTML with an HtmlScanner and reads
 * day headers, then the time rows under each header, into a local list. That list is handed to
 * addStatuses only once the scanner runs out of input. onUrlDetected copies the trackingReference
 * parameter of a matching URL into the delivery's tracking id, and the remaining overrides return
 * resource ids for names and colours.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;

import helpers.DateParser;
import helpers.TextUtils;

import org.apache.commons.lang3.RegExUtils;

import parsing.HtmlScanner;

import org.apache.commons.lang3.StringUtils;

import builders.TrackingUrlBuilder;
import builders.StatusAdder;

import tasks.ParseCallback;

public class BluecareExp extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public String getUrl(final Delivery delivery, final int taxNumber, final String config) {
        // The tracking id is appended directly after trackingReference=, so each delivery gets a
        // plain GET URL.
        return TrackingUrlBuilder.build(delivery, taxNumber, true, false, new StringBuilder("https://www.bluecare.express/Tracking?trackingReference="));
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int taxNumber, final ParseCallback<?, ?, ?> parseCallback) {
        final HtmlScanner htmlScanner = new HtmlScanner(response);
        final ArrayList<Status> statuses = new ArrayList<>();

        // Each pass rescans from the start and reads the i-th day header of the event history
        for (int i = 1; true; i++) {
            htmlScanner.skipTo("event-history-list");
            String statusDate = "";
            // The loop reads i headers and keeps only the last. Text after a comma, or else after
            // a colon, is kept, so a header such as "Monday, 12 Mar" becomes "12 Mar".
            for (int i2 = 0; i2 < i; i2++) {
                statusDate = TextUtils.clean(htmlScanner.readUntil("<span class=\"a-text-bold\">"));
                if (StringUtils.contains(statusDate, ",")) {
                    statusDate = StringUtils.trim(StringUtils.substringAfter(statusDate, ","));
                } else if (StringUtils.contains(statusDate, ":")) {
                    statusDate = StringUtils.trim(StringUtils.substringAfter(statusDate, ":"));
                }
            }
            // The endless outer loop has no other exit. All statuses gathered so far are submitted
            // together here, so nothing is stored until the input is exhausted.
            if (!htmlScanner.hasMore) {
                addStatuses(statuses, true, false, true);
                return;
            } else if (!StringUtils.isBlank(statusDate)) {
                // Worked example: "12. Mar" loses its dots to give "12 Mar". Month is "Mar"
                // (digits and spaces removed, at most 3 chars) and day is "12". The result is the
                // translated month, then " 12 ", which matches the "MMM d " prefix of the parse
                // pattern below.
                statusDate = RegExUtils.removeAll(statusDate, "[\\.]");
                final String month = StringUtils.left(RegExUtils.removeAll(statusDate, "[0-9 ]"), 3);
                final String day = RegExUtils.removeAll(statusDate, "[^0-9]");
                statusDate = DateParser.translateMonths(month) + " " + day + " ";
                // Every time row under this day header is read until a box or footnote marker ends
                // the day; the outer advance then moves past the current position.
                boolean dayEnded = false;
                while (htmlScanner.hasMore && !dayEnded) {
                    // The time cell may span several bold-span chunks, so chunks are appended
                    // until the text holds the closing div or input ends.
                    String timeText = htmlScanner.findBetween("ship-track-time-grid", "<span class=\"a-text-bold\">");
                    while (htmlScanner.hasMore && !StringUtils.contains(timeText, "</div>")) {
                        timeText = timeText + htmlScanner.readUntil("<span class=\"a-text-bold\">");
                    }
                    String statusText = TextUtils.clean(htmlScanner.findBetween("<span>", "<span class=\"a-text-bold\">"));
                    String location = null;
                    // A location marker reads the next chunk as the location, and a subtext marker
                    // appends a second line to the status text and ends this row. An a-box or
                    // footnote marker ends the row and also the day.
                    while (htmlScanner.hasMore) {
                        final String nextText = htmlScanner.readUntil("<span class=\"a-text-bold\">");
                        if (StringUtils.containsAny(nextText, "a-box", "timezone-footnote")) {
                            dayEnded = true;
                            break;
                        } else if (StringUtils.contains(nextText, "color-secondary\">")) {
                            location = TextUtils.clean(htmlScanner.readUntil("<span class=\"a-text-bold\">"));
                        } else if (StringUtils.containsAny(nextText, "subtext\">")) {
                            statusText = TextUtils.join(statusText, TextUtils.clean(htmlScanner.readUntil("<span class=\"a-text-bold\">")), "\n");
                            break;
                        }
                    }
                    timeText = TextUtils.clean(timeText);
                    // Text without a colon counts as no time, and midnight is used so the status
                    // still gets the day's date. "3:05 PM" is parsed with "h:m a" and "15:05" with
                    // "H:m".
                    final boolean hasTime = !StringUtils.isEmpty(timeText) && timeText.indexOf(':') >= 0;
                    String dateFormat = "H:m";
                    if (!hasTime) {
                        timeText = "00:00";
                    } else if (StringUtils.containsAny(timeText, "AM", "PM")) {
                        dateFormat = "h:m a";
                    }
                    // The assembled string carries no year, so the parsed date goes through
                    // DateParser.adjustYear before StatusAdder.add puts it into the local list.
                    StatusAdder.add(delivery, DateParser.adjustYear(DateParser.parse("MMM d " + dateFormat, statusDate + timeText)), statusText, location, taxNumber, statuses);
                }
                htmlScanner.nextLine();
            } else {
                // A blank header yields no statuses. The scanner just moves on a line and the next
                // pass tries the following index.
                htmlScanner.nextLine();
            }
        }
    }

    @Override
    public int getId() {
        return R.string.BluecareExp;
    }

    @Override
    public int getAltId() {
        return R.string.ShortBluecareExp;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerBluecareExpTextColor;
    }

    @Override
    public void onUrlDetected(Delivery delivery, String url) {
        // Both the host and the parameter name must be present before the parameter is extracted.
        if (url.contains("bluecare.express") && url.contains("trackingReference=")) {
            delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "trackingReference", false));
        }
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerBluecareExpBackgroundColor;
    }
}
