/*
 * Tracks consignments by posting the tracking number and postcode as a form, then reading the scan
 * table of the returned HTML page row by row. Each row gives a scan text, a place, a date and a
 * time, which together become one status.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.DateStringBuilder;

import tasks.ParseCallback;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import parsing.HtmlScanner;

import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

import storage.TrackingNumbers;

import helpers.TextUtils;

public class AlliedExp extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.AlliedExp;
    }

    @Override
    public int getAltId() {
        return R.string.ShortAlliedExp;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerAlliedExpTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public String getUrl(final Delivery delivery, final int counter, final String data) {
        return "http://neptune.alliedexpress.com.au/iTrack/search.do";
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int counter) {
        return "http://www.alliedexpress.com.au/technology/trackntrace.php";
    }

    @Override
    public RequestBody getRequestBody(final Delivery delivery, final int counter, final String data) {
        // The form sends the tracking id as tno and the postcode as dpc.
        return RequestBody.create("sig=YOUR_SIGNATURE&ono=&tno=" + TrackingNumbers.getTrackingId(delivery, counter, true, false) + "&dpc=" + TrackingNumbers.getPostCode(delivery, counter, true, false) + "&searchType=con", HttpDefaults.FORM);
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
        // Skips past the scan table marker and its first row end, so reading starts after the
        // table's first row.
        s.skipToAll(new String[] {"\"scansTranslatorTable\"", "</tr>"});
        while (s.hasMore) {
            // Every search in the loop is bounded by the table end, so markers after the table are
            // not read.
            s.skipTo("collapse;\">", "</table>");
            final String scan = TextUtils.clean(s.findBetween("collapse;\">", "</td>", "</table>"));
            final String location = TextUtils.clean(s.findBetween("collapse;\">", "</td>", "</table>"));
            final String date = TextUtils.clean(s.findBetween("collapse;\">", "</td>", "</table>"));
            // The time cell is read with skipTo instead of findBetween.
            String time = TextUtils.clean(s.skipTo("collapse;\">", "</table>"));

            // An empty time cell becomes midnight so the joined date and time still match
            // yyyy-MM-dd HH:mm.
            if (StringUtils.isEmpty(time)) {
                time = "00:00";
            }

            // The scan text goes in as the status text and the location cell as the place.
            addStatusParams(DateStringBuilder.build(date, " ", time, "yyyy-MM-dd HH:mm"), scan, location, delivery.getId(), counter, false, true);
            // Moves to the next row start before the loop checks hasMore again.
            s.skipTo("<tr", "</table>");
        }
    }

}
