package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import rc.DateParser;
import rc.TextUtils;

import z1.HtmlScanner;

import pe.StringUtils;

import vc.TrackingUrlBuilder;

import yc.ParseCallback;

public class Bussgods extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public String getUrl(final Delivery delivery, final int taxNumber, final String config) {
        return TrackingUrlBuilder.build(delivery, taxNumber, true, false, new StringBuilder("http://www.bussgods.se/sok-paket/"));
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int taxNumber, final ParseCallback<?, ?, ?> parseCallback) {
        final HtmlScanner htmlScanner = new HtmlScanner(response);
        // Skipping the first row end passes over the table header; a missing table stops at
        // "</table>" instead.
        htmlScanner.seekTo("table-striped");

        htmlScanner.seekTo("</tr>", "</table>");
        while (htmlScanner.hasMore) {

            // Each row has three cells in a fixed order: date, location, comment; reading a
            // bounded cell never goes past the table end.
            final String dateString = htmlScanner.readBetween("<td>", "</td>", "</table>");
            final String location = TextUtils.clean(htmlScanner.readBetween("<td>", "</td>", "</table>"));
            final String comment = TextUtils.clean(htmlScanner.readBetween("<td>", "</td>", "</table>"));

            addStatusParams(DateParser.parse("yyyy-MM-dd HH:mm", dateString), comment, location, delivery.getId(), taxNumber, false, true);

            htmlScanner.seekTo("<tr", "</table>");
        }

        // After the row loop the scanner is past the table, and the product name is searched for
        // in the rest of the page.
        htmlScanner.advance();
        htmlScanner.seekTo("Produkt:</td>");
        final String service = TextUtils.clean(htmlScanner.readUntil("<strong>", "</strong>"));
        // A service detail is added only when the product text passes StringUtils.u.
        if (StringUtils.u(service)) {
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
    public int getDescriptionId() {
        return android.R.color.white;
    }

    @Override
    public void onUrlDetected(Delivery delivery, String url) {
        if (url.contains("bussgods.se")) {
            if (url.contains("sok-paket/")) {
                // Tracking links may carry the number as a path segment after "sok-paket/" or as a
                // FreightNumber parameter.
                delivery.set(Delivery.TRACKING_ID, joinParams(url, "sok-paket/", "/", false));
            } else if (url.contains("FreightNumber=")) {
                delivery.set(Delivery.TRACKING_ID, buildParamString(url, "FreightNumber", false));
            }
        }
    }

    @Override
    public int getShortNameId() {
        return R.color.providerBussgodsBackgroundColor;
    }
}
