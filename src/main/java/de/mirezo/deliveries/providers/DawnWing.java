/*
 * Scrapes a carrier's HTML waybill page with HtmlScanner, finding table cells by their class and
 * width attributes. Each row yields a status, a location, a date built from two cells and a
 * description, which is appended to the status. Each row is stored as soon as it is read, through
 * addStatusParams. onUrlDetected takes the id from the pWaybill parameter.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import storage.TrackingNumbers;

import tasks.ParseCallback;

import helpers.DateParser;
import helpers.TextUtils;

import parsing.HtmlScanner;

public class DawnWing extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.DawnWing;
    }

    @Override
    public int getAltId() {
        return R.string.ShortDawnWing;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerDawnWingTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerDawnWingBackgroundColor;
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String html) {
        return "http://mem.dawnwing.co.za/dwn/tracking?pAction=PUBLIC&pWaybill=" + TrackingNumbers.getTrackingId(delivery, position, true, false);
    }

    @Override
    public void onResponse(final String html, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        final HtmlScanner scanner = new HtmlScanner(html);
        // Skips past the header cell so that the row loop starts at the data rows.
        scanner.skipTo("<TD align=\"center\" class=\"bodytext2\">");

        String date;
        Date fullDate = null;
        String status;
        String description;
        String address;

        while (scanner.hasMore) {
            scanner.skipTo("<tr >");
            // The status lookup has no "</TABLE>" limit, unlike the other cells.
            status = scanner.findBetween("<TD class=\"bodytext7\" align=\"left\" width=\"250\">", "</TD>");
            address = scanner.findBetween("<TD class=\"bodytext7\" align=\"left\" width=\"140\">", "</TD>", "</TABLE>");
            // Date and time are in two separate cells
            date = scanner.findBetween("<TD class=\"bodytext7\" align=\"left\" width=\"70\">", "</TD>", "</TABLE>");
            // The two cell texts are concatenated with nothing between them, which is why the
            // pattern below has no gap between yyyyMMdd and HH:mm.
            date = date + scanner.findBetween("<TD class=\"bodytext7\" align=\"left\" width=\"70\">", "</TD>", "</TABLE>");
            description = scanner.findBetween("<TD class=\"bodytext7\" align=\"left\" width=\"280\">", "</TD>", "</TABLE>");

            // The description is wrapped in " (" and ")" after the status, e.g. "Delivered" and
            // "Signed" give "Delivered (Signed)".
            status = TextUtils.joinWrapped(status, description, " (", ")");
            fullDate = DateParser.parse("yyyyMMddHH:mm", date);

            addStatusParams(fullDate, status, address, delivery.getId(), position, false, true);
        }
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        if (url.contains("dawnwing.co.za") && url.contains("pWaybill=")) {
            // The pWaybill query value becomes the delivery's tracking id.
            final String trackingNumber = extractUrlParam(url, "pWaybill", false);
            delivery.set(Delivery.TRACKING_ID, trackingNumber);
        }
    }
}
