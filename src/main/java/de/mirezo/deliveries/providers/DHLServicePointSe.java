/*
 * Scrapes a service-point tracking page queried with the device language and the tracking number.
 * onResponse reads four-cell rows after the status-group marker into statuses. onUrlDetected takes
 * the tracking number from the link path segment after "queryConsNo/", and getUrlDefault builds a
 * link in that same form.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import storage.StatusFactory;
import storage.TrackingNumbers;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class DHLServicePointSe extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public String getUrl (final Delivery delivery, final int position, final String extra) {
        // getLanguage yields the device's language code, such as "sv" or "en", which is passed as
        // the page language.
        return "http://service.apport.net/customers/dhl/servicepoint/trackAndTrace.do?language=" + Locale.getDefault().getLanguage() + "&method=search&queryConsNo=" + TrackingNumbers.getTrackingId(delivery, position, true, false);
    }

    @Override
    public void onResponse (final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        final HtmlScanner sc = new HtmlScanner(response);
        List<Status> parsedStatuses = new ArrayList<>();

        // Rows are read only after the status-group marker.
        sc.skipTo("\"status-group\"");
        while (sc.hasMore) {
            // The cells are read in the order location, status, additional status and timestamp.
            // Each search is limited by "</table>".
            final String location = TextUtils.clean(sc.findBetween("<td>", "</td>", "</table>"));
            final String status = TextUtils.clean(sc.findBetween("<td>", "</td>", "</table>"));
            final String additionalStatus = TextUtils.clean(sc.findBetween("<td>", "</td>", "</table>"));
            // The timestamp carries fractional seconds, as in a time part such as "14:05:00.0".
            final Date d =  DateParser.parse("yyyy-MM-dd HH:mm:ss.S", sc.findBetween("<td>", "</td>", "</table>"));

            // Every hyphen is removed from the additional status before it is wrapped in " (" and
            // ")" after the status, so a lone "-" cell becomes empty. The location is passed as
            // the details text.
            parsedStatuses.add(StatusFactory.create(delivery.getId(), d, TextUtils.joinWrapped(status, additionalStatus.replace("-", "").trim(), " (", ")"), location, position));
            sc.skipTo("<tr", "</table>");
        }

        addStatuses(parsedStatuses, true, false, true);
    }

    @Override
    public int getId () {
        return R.string.DHLServicePointSe;
    }

    @Override
    public int getAltId () {
        return R.string.DHL;
    }

    @Override
    public int getTextColorId () {
        return R.color.providerDhlTextColor;
    }

    @Override
    public void onUrlDetected (final Delivery delivery, final String url) {
        if (url.contains("servicepointinrikes.se") && url.contains("queryConsNo/")) {
            // The tracking number is the path segment between "queryConsNo/" and the next "/".
            final String trackingId = extractDecoded(url, "queryConsNo/", "/", true);
            delivery.set(Delivery.TRACKING_ID, trackingId);
        }
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerDhlBackgroundColor;
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int position) {
        // Builds the same path form that onUrlDetected reads, with the tracking number between
        // "queryConsNo/" and "/Default.aspx".
        return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("http://www.servicepointinrikes.se/About/tabid/495/queryConsNo/"), "/Default.aspx");
    }
}
