/*
 * Tracks one carrier's parcels by building a tracking URL from the id, taking the id back out of
 * three spellings of its URL parameter, and scraping the result page. Each result block has a date
 * line, an event line that can run over several lines, and an optional city line used as the
 * location. Every search stops at the page footer, and the statuses are reversed before they are
 * added.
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

public class IParcel extends Provider {

    @Override
    public final int getNameResId() {
        return R.string.IParcel;
    }

    @Override
    public final int getDisplayNameResId() {
        return R.string.DisplayIParcel;
    }

    @Override
    public final String getTrackingUrl(final Delivery d, final int errorType, final String language) {
        return "https://tracking.i-parcel.com/?TrackingNumber=" + d.getTrackingIdFor(errorType, true);
    }

    @Override
    protected final void parseTrackingId(final Delivery d, final String url) {
        // The nested ifs only run when the host matches; the spellings are tried in order, the
        // first match wins, and if none is present trackingId is left unchanged.
        if (url.contains("i-parcel.com"))
            if (url.contains("TrackingNumber="))
                d.trackingId = Provider.getUrlParameter(url, "TrackingNumber", false);
            else if (url.contains("trackingnumber="))
                d.trackingId = Provider.getUrlParameter(url, "trackingnumber", false);
            else if (url.contains("track="))
                d.trackingId = Provider.getUrlParameter(url, "track", false);
    }

    @Override
    protected final void parseResults(final HtmlParser parser, final Delivery d, final int errorType) {
        final List<Status> statuses = new ArrayList<Status>();
        parser.findLine("trackingResults", new String[0]);
        // Moves to the first result block; if there is none before the footer, the loop below is
        // not entered.
        parser.findLine("result\"", new String[]{"footer\""});
        while(parser.hasMore) {
            final String dateS = StringHelper.stripHtml(parser.findLine("trackCont date", new String[]{"footer\""}), true);
            // The event line is kept with its HTML here; only the finished text is stripped at
            // status creation.
            String text = parser.findLine("trackCont event ", new String[]{"footer\""});
            String location = null;
            // the event text may span several lines, up to the closing div
            while(parser.hasMore) {
                final String line = parser.nextLine(new String[]{"footer\""});
                // A city line becomes the location and is not added to the event text.
                if(StringHelper.contains(line, "city\""))
                    location = StringHelper.stripHtml(line, false);
                else
                    text += " " + StringHelper.clean(line);
                // The check is on the joined text, not the current line, so a closing div that
                // only appears on a city line does not end the loop.
                if(StringHelper.contains(text, "</div>")) break;
            }
            // Dates must fit "EEE. d MMM h:mm a"; a missing city line leaves the location null.
            statuses.add(createStatus(parseDate(dateS, "EEE. d MMM h:mm a"), StringHelper.stripHtml(text, false), location, errorType));
            // Moves to the next result block; the loop ends once the parser has nothing more
            // before the footer.
            parser.findLine("result\"", new String[]{"footer\""});
        }
        Collections.reverse(statuses);
        for(final Status status : statuses)
            addStatus(status, d, false, true);
    }

    @Override
    protected final int getTextColorResId() {
        return R.color.providerUpsTextColor;
    }

    @Override
    protected final int getBackgroundColorResId() {
        return R.color.providerUpsBackgroundColor;
    }

    @SuppressWarnings("UnconstructableParcelable")
    public static final Parcelable.Creator CREATOR = new ProviderCreator();
}
