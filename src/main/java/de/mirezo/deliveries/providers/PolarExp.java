/*
 * Reads tracking events from an HTML table on a generic tracking site, addressed by appending the
 * tracking id to a base path. onResponse skips past the status heading and ad markers, reads each
 * row as three cells and records one status per row.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import helpers.DateParser;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class PolarExp extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.PolarExp;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPolarExp;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.black;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPolarExpBackgroundColor;
    }

    @Override
    public String getUrl(final Delivery pDelivery, final int pIndex, final String pLocale) {
        return TrackingUrlBuilder.build(pDelivery, pIndex, true, false, new StringBuilder("http://the-tracking.com/"));
    }

    @Override
    public void onResponse(final String pResponse, final Delivery pDelivery, final int pIndex, final ParseCallback<?, ?, ?> pParseCallback) {
        final HtmlScanner scanner = new HtmlScanner(pResponse);
        scanner.skipToAll(new String[]{"<b>Status</b>", "show_ads"});
        while (scanner.hasMore) {
            // Cells are read in order as date, note, then status text, and the script tag bounds
            // each search.
            final String statusDate = scanner.findBetween("<td>", "</td>", "<script");
            String statusNote = scanner.findBetween("<td>", "</td>", "<script");
            final String statusText = scanner.findBetween("<td>", "</td>", "<script");
            final Date d = DateParser.parse("yyyy-MM-dd HH:mm:ss", statusDate);
            // A note of "--" means there is no note, so null is passed in its place.
            statusNote = "--".equals(statusNote) ? null : statusNote;
            addStatusParams(d, statusText, statusNote, pDelivery.getId(), pIndex, false, true);
            // Advances to the next row before the loop checks whether any input remains.
            scanner.skipTo("<tr", "<script");
        }
    }
}
