/*
 * Tracks orders by posting a form with the login email and tracking id to a fixed page, using a
 * mobile user agent and no browser. parseResults first rewrites the markup so that each message
 * div starts its own line. It then reads the status text and a note line for each entry. The note
 * is split on " | " into date, time and location; a note with fewer than three parts is logged and
 * skipped. The statuses are reversed before they are added.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import http.HttpRequest;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Delivery;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.ProviderCreator;
import de.mirezo.deliveries.data.Status;
import de.mirezo.deliveries.helpers.DateConverter;
import de.mirezo.deliveries.helpers.Endpoints;
import de.mirezo.deliveries.helpers.HtmlParser;
import de.mirezo.deliveries.helpers.StringHelper;
import de.mirezo.deliveries.helpers.TrackingLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlipkartLog extends Provider {

    @Override
    public final int getNameResId() {
        return R.string.FlipkartLog;
    }

    @Override
    public final int getDisplayNameResId() {
        return R.string.DisplayFlipkartLog;
    }

    @Override
    public final String getTrackingUrl(final Delivery d, final int errorType, final String language) {
        // Every delivery gets the same address, because the identifying data goes in the POST body
        // made by buildRequest.
        return "https://www.flipkart.com/trackorder";
    }

    @Override
    public final boolean isBrowserRequired() {
        return false;
    }

    @Override
    public final HttpRequest buildRequest(final Delivery d, final int errorType, final String language) {
        // The form fields go in a fixed order: the shipment flag, then emailId, then trackingId.
        return HttpRequest.create(Endpoints.FORM_TYPE, "isShipmentForm=true&emailId=" + d.getLoginEmailFor(errorType, true) + "&trackingId=" + d.getTrackingIdFor(errorType, true));
    }

    @Override
    public final boolean usesPostRequest() {
        return true;
    }

    @Override
    protected final void parseResults(final HtmlParser parser, final Delivery d, final int errorType) {
        final List<Status> statuses = new ArrayList<Status>();
        // Both div class="m" and div class="m note" are put on lines of their own, with the
        // whitespace around them removed, because findLineAfter reads whole lines.
        parser.replaceAll("[\\s]*<div class=\"(m|m note)\">[\\s]*", "\n<div class=\"$1\">\n");
        parser.findLine("tracking-details", new String[0]);
        while(parser.hasMore) {
            final String text = StringHelper.stripHtml(parser.findLineAfter("<div class=\"m\">", new String[]{"</ul>"}), false);
            final String infoS = StringHelper.stripHtml(parser.findLineAfter("<div class=\"m note\">", new String[]{"</ul>"}), false);
            // A note like "A | B | C" gives three parts: A is cleaned and joined to B to make the
            // date and time, C is the location, and any parts after the third are ignored.
            final String[] info = infoS.split(" \\| ");
            if(info.length > 2)
                statuses.add(createStatus(parseDate(DateConverter.cleanDate(info[0]) + " " + info[1], "EEEEE, d MMM hh:mm a"), text, info[2], errorType));
            else
                TrackingLogger.getInstance(Deliveries.getContext()).log("FlipkartLog InvalidInfoFormat: " + infoS);
            // Skips to the next entry's div class="p" marker before the next round of the loop.
            parser.findLine("<div class=\"p\">", new String[0]);
        }
        Collections.reverse(statuses);
        for(final Status status : statuses)
            addStatus(status, d, false, true);
    }

    @Override
    protected final int getShortNameResId() {
        return R.string.ShortFlipkart;
    }

    @Override
    protected final int getTextColorResId() {
        return android.R.color.white;
    }

    @Override
    protected final int getBackgroundColorResId() {
        return R.color.providerFlipkartBackgroundColor;
    }

    @Override
    public final String getUserAgent() {
        // Replaces the default user agent with the mobile one from the string resources for this
        // provider's requests.
        return Deliveries.getContext().getString(R.string.FakeUserAgentMobile);
    }

    @SuppressWarnings("UnconstructableParcelable")public static final Parcelable.Creator CREATOR = new ProviderCreator();
}
