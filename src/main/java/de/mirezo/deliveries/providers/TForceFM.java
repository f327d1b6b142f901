/*
 * Tracks one carrier by posting the tracking number as a form and scraping history rows from the
 * HTML it returns. getUrl gives a fixed address and getRequestBody carries the number, so the two
 * only work as a pair. onResponse walks the page with a single HtmlScanner whose position only
 * moves forward. From each row it reads status, date and location, and adds one status entry under
 * the delivery id and index.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import helpers.DateParser;
import helpers.TextUtils;

import parsing.HtmlScanner;

import builders.TrackingUrlBuilder;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import tasks.ParseCallback;

public class TForceFM extends Provider {

    /**
     * Lets the provider be rebuilt from a Parcel through the shared ProviderCreator.
     */
    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.TForceFM;
    }

    @Override
    public int getAltId() {
        // The short label reuses the ShortDynamex resource, not one named after this class.
        return R.string.ShortDynamex;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerDynamexBackgroundColor;
    }

    @Override
    public RequestBody getRequestBody(Delivery aDelivery, int aIndex, String aParam) {
        MediaType mediaType = HttpDefaults.FORM;
        // TrackingUrlBuilder extends the field prefix with the delivery's number for aIndex, so
        // the form body holds the single field trackingNumber.
        return RequestBody.create(TrackingUrlBuilder.build(aDelivery, aIndex, true, false, new StringBuilder("trackingNumber=")), mediaType);
    }

    @Override
    public String getUrl(Delivery aDelivery, int aIndex, String aParam) {
        // The address never depends on the delivery or index; which shipment is looked up comes
        // only from the request body.
        return "https://direct.dynamex.com/dxnow5/Track";
    }

    @Override
    public void onResponse(final String aHtml, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aCallback) {
        final HtmlScanner aParser = new HtmlScanner(aHtml);
        // Jump to the first history row; if the page has no row the parser is exhausted and the
        // loop below adds nothing.
        aParser.skipToAll(new String[] {"<div class=\"row listable\">"}, new String[0]);
        while (aParser.hasMore) {
            // The three extracts must stay in this order: status, then date, then location, since
            // each reads forward from the last match. The "<!--" stop keeps a field from being
            // taken past a comment block.
            final String status = TextUtils.clean(aParser.findBetween("0px;\">", "</span>", new String[] {"<!--"}));
            // Date and location both start at the same marker, so swapping these two lines would
            // swap their values.
            final String date = TextUtils.clean(aParser.findBetween("5px;\">", "</span>", new String[] {"<!--"}));
            final String location = TextUtils.clean(aParser.findBetween("5px;\">", "</span>", new String[] {"<!--"}));

            // The date pattern has no year, so a line reads like "Mar 05 - 3:45 PM".
            addStatusParams(DateParser.adjustYear(DateParser.parse("MMM dd '-' h:mm a", date)), status, location, aDelivery.getId(), aIndex, false, true);

            // Move on to the next row; if none follows before a comment, the loop ends.
            aParser.skipToAll(new String[] {"<div class=\"row listable\">"}, new String[] {"<!--"});
        }
    }

}
