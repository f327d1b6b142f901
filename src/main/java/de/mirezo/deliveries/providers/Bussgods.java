/*
 * Scrapes the bussgods.se tracking page. After the striped table's header row, each row's first
 * three cells give the date, location and comment of one status. The text after "Produkt:" is then
 * read as a Service detail. onUrlDetected accepts both the path form and the FreightNumber query
 * form of the tracking URL.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import helpers.DateParser;
import helpers.TextUtils;

import parsing.HtmlScanner;

import org.apache.commons.lang3.StringUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

public class Bussgods extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public String getUrl(final Delivery delivery, final int taxNumber, final String config) {
        return TrackingUrlBuilder.build(delivery, taxNumber, true, false, new StringBuilder("http://www.bussgods.se/sok-paket/"));
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int taxNumber, final ParseCallback<?, ?, ?> parseCallback) {
        final HtmlScanner htmlScanner = new HtmlScanner(response);
        htmlScanner.skipTo("table-striped");

        // The first closing row tag ends the header row, so reading starts at the first data row.
        htmlScanner.skipTo("</tr>", "</table>");
        while (htmlScanner.hasMore) {

            final String dateString = htmlScanner.findBetween("<td>", "</td>", "</table>");
            final String location = TextUtils.clean(htmlScanner.findBetween("<td>", "</td>", "</table>"));
            final String comment = TextUtils.clean(htmlScanner.findBetween("<td>", "</td>", "</table>"));

            // Dates are expected as "yyyy-MM-dd HH:mm". Each row is stored as it is read rather
            // than collected into a list.
            addStatusParams(DateParser.parse("yyyy-MM-dd HH:mm", dateString), comment, location, delivery.getId(), taxNumber, false, true);

            // Moves to the next row start; the loop ends when the scanner has no more input.
            htmlScanner.skipTo("<tr", "</table>");
        }

        htmlScanner.nextLine();
        htmlScanner.skipTo("Produkt:</td>");
        final String service = TextUtils.clean(htmlScanner.findBetween("<strong>", "</strong>"));
        // A service detail is added only when the product text passes StringUtils.isNotEmpty.
        if (StringUtils.isNotEmpty(service)) {
            addDetail(R.string.Service, service, delivery, taxNumber);
        }

    }

    @Override
    public int getId() {
        return R.string.Bussgods;
    }

    @Override
    public int getAltId() {
        return R.string.ShortBussgods;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public void onUrlDetected(Delivery delivery, String url) {
        if (url.contains("bussgods.se")) {
            if (url.contains("sok-paket/")) {
                // Example: ".../sok-paket/ABC123/" yields "ABC123", the text between "sok-paket/"
                // and the next slash.
                delivery.set(Delivery.TRACKING_ID, extractDecoded(url, "sok-paket/", "/", false));
            } else if (url.contains("FreightNumber=")) {
                delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "FreightNumber", false));
            }
        }
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerBussgodsBackgroundColor;
    }
}
