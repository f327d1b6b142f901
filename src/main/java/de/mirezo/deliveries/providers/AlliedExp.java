package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.DateStringBuilder;

import callbacks.ParseCallback;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import html.HtmlScanner;

import http.HttpRequest;

import strings.StringUtils;

import tracking.TrackingNumbers;

import util.TextUtils;

/**
 * Provider that posts a form with tracking id and postcode and scrapes the scan table.
 */
public class AlliedExp extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getNameResource() {
        return R.string.AlliedExp;
    }

    @Override
    public int getShortNameResource() {
        return R.string.ShortAlliedExp;
    }

    @Override
    public int getTextColorResource() {
        return R.color.providerAlliedExpTextColor;
    }

    @Override
    public int getBackgroundColorResource() {
        return android.R.color.white;
    }

    @Override
    public String getUrl(final Delivery delivery, final int counter, final String data) {
        return "http://neptune.alliedexpress.com.au/iTrack/search.do";
    }

    @Override
    public String getTrackingUrl(final Delivery delivery, final int counter) {
        return "http://www.alliedexpress.com.au/technology/trackntrace.php";
    }

    @Override
    public HttpRequest getRequestBody(final Delivery delivery, final int counter, final String data) {
        // Both tracking id and postcode are sent, so a missing postcode may give no result.
        return HttpRequest.create("sig=YOUR_SIGNATURE&ono=&tno=" + TrackingNumbers.getTrackingId(delivery, counter, true, false) + "&dpc=" + TrackingNumbers.getPostcode(delivery, counter, true, false) + "&searchType=con", HttpDefaults.DEFAULT);
    }

    @Override
    public boolean isAsm() {
        return true;
    }

    @Override
    public boolean supportsHistory() {
        return false;
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int counter, final ParseCallback<?, ?, ?> callback) {
        final HtmlScanner s = new HtmlScanner(response);
        // Moves to the scans table and past its header row.
        s.seekAll(new String[] {"\"scansTranslatorTable\"", "</tr>"});
        while (s.found) {
            // Skips the first cell; the next three cells are scan, location and date.
            s.seekWithin("collapse;\">", "</table>");
            final String scan = TextUtils.clean(s.extract("collapse;\">", "</td>", "</table>"));
            final String location = TextUtils.clean(s.extract("collapse;\">", "</td>", "</table>"));
            final String date = TextUtils.clean(s.extract("collapse;\">", "</td>", "</table>"));
            // The time cell is read with seekWithin instead of extract.
            String time = TextUtils.clean(s.seekWithin("collapse;\">", "</table>"));

            // A missing time becomes midnight so the combined "yyyy-MM-dd HH:mm" pattern still
            // parses.
            if (StringUtils.isEmpty(time)) {
                time = "00:00";
            }

            addStatusParams(DateStringBuilder.parse(date, " ", time, "yyyy-MM-dd HH:mm"), scan, location, delivery.getId(), counter, false, true);
            // Moves to the next row; the loop ends when no row is left before the table end.
            s.seekWithin("<tr", "</table>");
        }
    }

}
