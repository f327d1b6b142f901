/*
 * Tracks one carrier by building its detail-page URL from the tracking id, taking the id back out
 * of a pasted URL, and scraping the result page. parseResults skips to the tracking-id label and
 * then takes the status, time and location spans one entry at a time, stopping each search at the
 * end of the table. It adds the statuses in the opposite order from the page.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Delivery;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.ProviderCreator;
import de.mirezo.deliveries.data.Status;
import de.mirezo.deliveries.helpers.HtmlParser;
import de.mirezo.deliveries.helpers.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectLinkUS extends Provider {

    @Override
    public final int getNameResId() {
        return R.string.DirectLinkUS;
    }

    @Override
    public final String getTrackingUrl(final Delivery d, final int errorType, final String language) {
        return "http://www.directlinkus.com/DetailedResult.aspx?TrackID=" + d.getTrackingIdFor(errorType, true);
    }

    @Override
    protected final void parseTrackingId(final Delivery d, final String url) {
        // The URL needs both the host and the TrackID parameter; otherwise trackingId is left as
        // it was.
        if (url.contains("directlinkus.com") && url.contains("TrackID="))
            d.trackingId = Provider.getUrlParameter(url, "TrackID", false);
    }

    @Override
    protected final void parseResults(final HtmlParser parser, final Delivery d, final int errorType) {
        final List<Status> statuses = new ArrayList<Status>();
        // Moves the parser past the tracking-id label so that spans before it are not read as
        // entries.
        parser.findLine("TrackIDLbl", new String[0]);
        while(parser.hasMore) {
            final String text = StringHelper.stripHtml(parser.extract("status\">", "</span>", new String[]{"</table>"}), false);
            // Everything from the first "(" on is cut off, and the rest must fit the pattern
            // "MMMMM dd, yyyy HH:mm".
            final String dateS = StringHelper.substringBefore(parser.extract("time\">", "</span>", new String[]{"</table>"}), "(").trim();
            final String location = StringHelper.stripHtml(parser.extract("location\">", "</span>", new String[]{"</table>"}), false);
            statuses.add(createStatus(parseDate(dateS, "MMMMM dd, yyyy HH:mm"), text, location, errorType));
        }
        // The list is reversed so that addStatus gets the entries in the opposite order to how
        // they appear on the page.
        Collections.reverse(statuses);
        for(final Status status : statuses)
            addStatus(status, d, false, true);
    }

    @Override
    protected final int getShortNameResId() {
        return R.string.ShortDirectLink;
    }

    @Override
    protected final int getTextColorResId() {
        return R.color.providerDirectLinkTextColor;
    }

    @Override
    protected final int getBackgroundColorResId() {
        return R.color.providerDirectLinkBackgroundColor;
    }

    @SuppressWarnings("UnconstructableParcelable")
    public static final Parcelable.Creator CREATOR = new ProviderCreator();
}
