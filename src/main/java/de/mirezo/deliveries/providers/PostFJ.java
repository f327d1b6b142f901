/*
 * Posts a tracking id as a form to a fixed page and scrapes the returned HTML table into status
 * events. onResponse first rewrites every table cell start into a uniform marker so HtmlScanner
 * can read four cells per row: date, time, location and description. History is reported as
 * unsupported.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.Date;

import helpers.DateParser;

import okhttp3.RequestBody;

import parsing.HtmlScanner;

import storage.TrackingNumbers;

import tasks.ParseCallback;

public class PostFJ extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    public PostFJ() {
    }

    @Override
    public int getStringId() {
        return R.string.DisplayPostFJ;
    }

    @Override
    public String getUrl(final Delivery pDelivery, final int pNotificationId, final String pEmailAddress) {
        return "http://www.postfiji.com.fj/pages.cfm/services/track-trace/";
    }

    @Override
    public RequestBody getRequestBody(final Delivery pDelivery, final int pNotificationIndex, final String pEmailAddress) {
        // In the form body, searchid carries the id and btnsearch carries the URL-encoded label of
        // the submit button, "GO >".
        final String paramString = "searchid=" + TrackingNumbers.getTrackingId(pDelivery, pNotificationIndex, true, false) + "&btnsearch=GO+%3E";
        return RequestBody.create(paramString, HttpDefaults.FORM);
    }

    @Override
    public void onResponse(final String pResponse, final Delivery pDelivery, final int pNotificationId, final ParseCallback<?, ?, ?> pCallback) {
        // Mark every cell start with <OT> and put every cell end on its own line
        String page = pResponse.replaceAll("<td[\\w|\\s\"=:;\\-%]*>[\\s]*", "<OT>");
        // Whitespace before each </td> is removed so that cell text ends exactly at the end tag.
        page = page.replaceAll("[\\s]*</td>", "</td>\n");
        final HtmlScanner scanner = new HtmlScanner(page);

        // Reading starts at the row with this exact style attribute.
        scanner.skipTo("<tr style=\"vertical-align:top;border:solid;\">");
        while (scanner.hasMore) {
            // Each findBetween reads the next cell but is bounded by "</table>", so the four reads
            // consume one row in column order.
            final String dateString = scanner.findBetween("<OT>", "</td>", "</table>");
            final String timeString = scanner.findBetween("<OT>", "</td>", "</table>");           //1:22pm
            final String location = scanner.findBetween("<OT>", "</td>", "</table>");
            final String info = scanner.findBetween("<OT>", "</td>", "</table>");
            // The date and time cells are joined with a space, for example a date in "MMM dd,
            // yyyy" form plus "1:22pm". The result matches the pattern, with "a" reading the am/pm
            // part.
            final Date date = DateParser.parse("MMM dd, yyyy h:mma", dateString + " " + timeString);

            addStatusParams(date, info, location, pDelivery.getId(), pNotificationId, false, true);

            // Moves on to the next row. Once no "<tr" is left before "</table>", hasMore becomes
            // false and the loop ends.
            scanner.skipTo("<tr", "</table>");
        }
    }

    @Override
    public int getId() {
        return R.string.PostFJ;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostFJ;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerPostFjTextColor;
    }

    @Override
    public boolean supportsHistory()
    {
        // Only the current state is read, so history is reported as unsupported.
        return false;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostFjBackgroundColor;
    }
}
