/*
 * Tracks a shipment by posting the tracking id as a form to one fixed page and scraping the
 * returned HTML tables. Each result panel is paired with a date title by position. Its detail rows
 * then supply status, time and location, and each row is combined with that date and passed to
 * addStatusParams. The scanner is rewound after each panel, so panel and title positions are
 * counted from the start every time.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import storage.TrackingNumbers;

import helpers.DateParser;
import org.apache.commons.lang3.StringUtils;
import helpers.TextUtils;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class CityLinkExp extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    /**
     * Stop markers for the row searches, so a search for a detail cell ends at the close of a
     * table or at the next date title instead of reading into the next panel.
     */
    public static final String[] END_TAGS = new String[]{"</table>", "tabletitle\">"};

    @Override
    public int getId() {
        return R.string.CityLinkExp;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerCityLinkExpTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public int getAltId() {
        return R.string.ShortCityLink;
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String threadId) {
        return "http://www.citylinkexpress.com/MY/ShipmentTrack.aspx";
    }

    @Override
    public String getUrlDefault(Delivery delivery, int position) {
        return "http://www.citylinkexpress.com";
    }

    @Override
    public RequestBody getRequestBody(final Delivery delivery, final int position, final String threadId) {
        final String trackingId = TrackingNumbers.getTrackingId(delivery, position, true, false);
        // The id goes into a form body with a fixed consignment type, while the URL itself never
        // changes with the delivery.
        return RequestBody.create("type=consignment&no=" + trackingId, HttpDefaults.FORM);
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
        // Puts each tag that begins with "<t" on a new line after the preceding ">", dropping any
        // whitespace between them.
        final HtmlScanner scanner = new HtmlScanner(response.replaceAll(">[\\s]*<t", ">\n<t"));
        // Panels are counted from 1, and the for loop below reads this many titles from the start:
        // for numOfStatus 3 it reads titles one, two and three and keeps the third.
        int numOfStatus = 1;
        String dateStr;
        while (scanner.hasMore) {
            scanner.skipTo("\"btmPanel\"");
            dateStr = "";
            // the n-th panel takes its date from the n-th title
            for (int i = 0; i < numOfStatus; i++) {
                dateStr = scanner.findBetween("tabletitle\">", "</td>");
                scanner.skipTo("</tr>");
            }

            // Advanced before the empty check, so a panel without a date still uses up its title
            // position.
            numOfStatus++;

            // This continue skips the reset below, so the next pass goes on from the current
            // scanner position.
            if (StringUtils.isEmpty(dateStr))
                continue;

            // With more than one comma, the text before the first comma is dropped: "a, b, c"
            // becomes "b, c", which leaves the "MMM dd, yyyy" shape the parser expects.
            if ((StringUtils.countMatches(dateStr, ",")) > 1)
                dateStr = StringUtils.substringAfter(dateStr, ",").trim();

            while (scanner.hasMore) {
                final String status = TextUtils.clean(scanner.findBetween("table_detail\">", "</td>", END_TAGS));
                final String time = TextUtils.clean(scanner.findBetween("<span class=\"time\">", "</span>", END_TAGS));
                final String location = TextUtils.clean(scanner.findBetween("table_detail\">", "</td>", END_TAGS));

                // Date and time are joined with a space to fit "MMM dd, yyyy hh:mm a", a 12-hour
                // clock with an AM/PM marker.
                addStatusParams(DateParser.parse("MMM dd, yyyy hh:mm a", dateStr + " " + time), status, location, delivery.getId(), position, false, true);
            }
            // Rewinds so the next pass can look for the following panel and recount titles from
            // the first one.
            scanner.reset();
        }
    }
}
