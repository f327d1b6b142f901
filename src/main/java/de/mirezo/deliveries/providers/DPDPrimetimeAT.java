/*
 * Scrapes a carrier's HTML tracking page. getUrl puts the tracking id into the page address.
 * onResponse walks the rows after the table marked tableMain with HtmlScanner, turning each row
 * into one status; all statuses are saved together by a single addStatuses call. onUrlDetected
 * takes the tracking id from pttrack links that carry pknr.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;

import storage.StatusFactory;
import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;

import tasks.ParseCallback;

import helpers.DateParser;

import parsing.HtmlScanner;

public class DPDPrimetimeAT extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.DPDBusinessAT;
    }

    @Override
    public int getAltId() {
        return R.string.DPD;
    }

    @Override
    public int getStringId() {
        return R.string.DisplayDPDPrimetimeAT;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerDpdBackgroundColor;
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String html) {
        return "http://www.dpd-business.at/pttrack.php?pknr=" + TrackingNumbers.getTrackingId(delivery, position, true, false);
    }

    @Override
    public void onResponse(final String html, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        final HtmlScanner scanner = new HtmlScanner(html);

        final ArrayList<Status> parsedStatuses = new ArrayList<>();
        // Scanning starts at the main table, so tdMain cells before it are never read.
        scanner.skipTo("\"tableMain\"");

        Date date;
        String status;
        String address;
        String dateAddress;
        // Each pass reads one row's two cells and then moves to the next "<tr", with "</table>"
        // passed as a limit on every search.
        while (scanner.hasMore) {
            // The first tdMain cell holds the date, a "<" and then "&bull;"-separated location
            // text. The second cell is the status text.
            dateAddress = scanner.findBetween("<td class=\"tdMain\">", "</td>", "</table>");
            status = scanner.findBetween("<td class=\"tdMain\">", "</td>", "</table>");

            // Only the text before the first tag is the date. A "&bull; " entity is stripped
            // before parsing with "dd.MM.yyyy HH:mm".
            date = DateParser.parse("dd.MM.yyyy HH:mm", StringUtils.substringBefore(dateAddress, "<").replace("&bull; ", ""));
            // The address is whatever follows the first "&bull;" after the first ">", with
            // surrounding spaces trimmed.
            address = StringUtils.substringAfter(StringUtils.substringAfter(dateAddress, ">"), "&bull;").trim();

            // Rows are buffered here and written together after the loop, not one at a time.
            parsedStatuses.add(StatusFactory.create(delivery.getId(), date, status, address, position));

            scanner.skipTo("<tr", "</table>");
        }

        // All parsed rows go to the store in this one call.
        addStatuses(parsedStatuses, true, false, true);
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        if (url.contains("dpd-business.at") && url.contains("pttrack") && url.contains("pknr=")) {
            // The pknr query value becomes the delivery's tracking id.
            final String trackingNumber = extractUrlParam(url, "pknr", false);
            delivery.set(Delivery.TRACKING_ID, trackingNumber);
        }
    }
}
