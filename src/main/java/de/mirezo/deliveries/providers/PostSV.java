/*
 * Tracks items by posting the tracking number as form data and scraping the returned HTML.
 * onResponse walks the page twice with one HtmlScanner: first the table after one marker, then,
 * after a reset, the table after another. Each pass turns every row's three style12 cells into a
 * Status and stores them as one batch.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import storage.StatusFactory;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class PostSV extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public boolean supportsHistory() {
        return false;
    }

    @Override
    public int getId() {
        return R.string.PostSV;
    }

    @Override
    public int getStringId() {
        return R.string.DisplayPostSV;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerPostSvTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int index) {
        // This is the plain page a user would open; getUrl returns the separate endpoint that the
        // form posts to.
        return "http://utilitarios.correos.gob.sv/ipswebtracking/";
    }

    @Override
    public String getUrl(final Delivery delivery, final int index, final String language) {
        return "http://utilitarios.correos.gob.sv/ipswebtracking/resultados.php";
    }

    @Override
    public RequestBody getRequestBody(final Delivery delivery, final int index, final String language) {
        final StringBuilder body = new StringBuilder();
        body.append("numero=");
        // The body is "numero=" followed by the tracking id that TrackingUrlBuilder appends for
        // this delivery and index, sent as form-encoded content.
        return RequestBody.create(TrackingUrlBuilder.build(delivery, index, true, false, body), HttpDefaults.FORM);
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int index, final ParseCallback<?, ?, ?> callback) {
        final HtmlScanner s = new HtmlScanner(response);

        parseStatusRows(s, "style19\">", delivery, index);
        // reset rewinds the scanner, so the second marker is searched from the start of the page
        // and not only after where the first pass stopped.
        s.reset();
        parseStatusRows(s, "style17\">", delivery, index);
    }

    /**
     * Both cases are listed so that a row search stops at the table end however the page writes
     * the tag.
     */
    public static final String[] TABLE_END_TAGS = new String[]{"</table>", "</TABLE>"};

    public final void parseStatusRows(final HtmlScanner s, final String oficinaTagString,
                                    final Delivery delivery, final int index) {
        final List<Status> statuses = new ArrayList<>();

        s.skipTo(oficinaTagString);
        // Skipping past the first row after the marker keeps header text from being parsed as a
        // status; if the marker is absent, hasMore is false and nothing is added.
        s.skipTo("</tr>", TABLE_END_TAGS);

        while (s.hasMore) {
            // Cells are read in page order: status, date, office. The status goes through clean,
            // while date and office have their markup stripped.
            final String statusString = TextUtils.clean(s.findBetween("style12\">", "</td>", TABLE_END_TAGS));
            final String date = TextUtils.stripHtml(s.findBetween("style12\">", "</td>", TABLE_END_TAGS), true);
            final String oficina = TextUtils.stripHtml(s.findBetween("style12\">", "</td>", TABLE_END_TAGS), true);

            // Date cells are read with the pattern y-M-d, year first.
            final Date parsedDate = DateParser.parse("y-M-d", date);
            final Status status = StatusFactory.create(delivery.getId(), parsedDate, statusString, oficina, index);

            statuses.add(status);
            // When no further "<tr" exists before the table end, hasMore turns false and the loop
            // ends.
            s.skipTo("<tr", TABLE_END_TAGS);
        }

        // Each pass stores its own batch, so the two tables are added in two separate calls.
        addStatuses(statuses, true, false, true);
    }

}
