/*
 * Tracks shipments on a CitySprint Amazon tracking page addressed by the AmzTrackID query
 * parameter, and a pasted link yields the tracking id from that same parameter. The response is
 * scanned from the "Table1" marker onward. Each row gives a date, a time and an event text, which
 * go to addStatusParams with no location.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import storage.TrackingNumbers;

import helpers.DateParser;

import parsing.HtmlScanner;

import tasks.ParseCallback;

public class CitySprintAmazon extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.CitySprintAmazon;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerCitySprintAmazonBackgroundColor;
    }

    @Override
    public int getAltId() {
        return R.string.ShortCitySprintAmazon;
    }

    @Override
    public void onUrlDetected(Delivery delivery, final String url) {
        // Only links on citysprint.co.uk that carry AmzTrackID are accepted; any other link leaves
        // the delivery unchanged.
        if (!url.contains("citysprint.co.uk") || !url.contains("AmzTrackID=")) {
            return;
        }

        String trackingId = extractUrlParam(url, "AmzTrackID", false);
        delivery.set(Delivery.TRACKING_ID, trackingId);
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String threadId) {
        final String trackingId = TrackingNumbers.getTrackingId(delivery, position, true, false);
        return String.format("https://servicetools.citysprint.co.uk/AmazontrackingSite/TrackDetails.aspx?AmzTrackID=%s", trackingId);
    }

    @Override
    public void onResponse(final String response, final Delivery delivery,
                           final int position, final ParseCallback<?, ?, ?> callback) {
        HtmlScanner scanner = new HtmlScanner(response);
        String dateTimeStr;
        scanner.skipTo("Table1");
        while (scanner.hasMore) {
            // The date end marker includes a leading space, and a single space joins date and
            // time, so the text fits "dd MMM yyyy HH:mm:ss", a 24-hour clock with seconds.
            dateTimeStr = scanner.findBetween("lblDate\">", " </span>") + " " + scanner.findBetween("lblTime\">", "</span>");

            Date date = DateParser.parse("dd MMM yyyy HH:mm:ss", dateTimeStr);
            // Read after the date and time labels, so the three labels must appear in this order
            // in each row.
            String status = scanner.findBetween("lblEvent\">", "</span>");
            addStatusParams(date, status, null, delivery.getId(), position, false, true);
        }
    }
}
