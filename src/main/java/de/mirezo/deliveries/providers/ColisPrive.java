/*
 * Tracks Colis Privé parcels from an HTML detail page addressed by parcel number and, when one is
 * known, post code. The status table is read into a list that is added in one addStatuses call.
 * The scanner is then rewound to read the recipient block, which is stored as a detail.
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

import helpers.DateParser;
import org.apache.commons.lang3.StringUtils;
import helpers.TextUtils;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class ColisPrive extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.ColisPrive;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerColisPriveBackgroundColor;
    }

    @Override
    public int getAltId() {
        return R.string.ShortColisPrive;
    }

    @Override
    public void onUrlDetected(Delivery delivery, final String url) {
        // Both the colisprive.com host and a numColis parameter must be present; otherwise the
        // delivery keeps its tracking id.
        if (!url.contains("colisprive.com") || !url.contains("numColis=")) {
            return;
        }

        String trackingId = extractUrlParam(url, "numColis", false);
        delivery.set(Delivery.TRACKING_ID, trackingId);
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String threadId) {
        boolean fullTrackingId = true;

        String postCode = TrackingNumbers.getPostCode(delivery, position, fullTrackingId, false);

        // The post code follows the id as its own parameter, and only when it is not empty.
        return "https://www.colisprive.com/moncolis/pages/detailColis.aspx?numColis=" +
                TrackingNumbers.getTrackingId(delivery, position, fullTrackingId, false) +
                (StringUtils.isEmpty(postCode) ? "" : "&codePostal=" + postCode);
    }

    @Override
    public void onResponse(final String response, final Delivery delivery,
                           final int position, final ParseCallback<?, ?, ?> callback) {
        ArrayList<Status> statuses = new ArrayList<>();
        // Only tags that touch directly as "><t" are split onto new lines; whitespace between tags
        // is left as it is.
        HtmlScanner scanner = new HtmlScanner(response.replace("><t", ">\n<t"));

        scanner.skipTo("\"bandeauTitre\"");

        while (scanner.hasMore) {
            // Each row holds two "tdText" cells in order: the first is a day/month/year date and
            // the second the status text. The "</table>" stop keeps both reads inside the table.
            Date date = DateParser.parse("d/M/y", scanner.findBetween("<td class=\"tdText\">", "</td>", "</table>"));
            String status = TextUtils.clean(scanner.findBetween("<td class=\"tdText\">", "</td>", "</table>"));
            statuses.add(StatusFactory.create(delivery.getId(), date, status, null, position));

            // Moves to the next row; the search is bounded by "</table>", so it does not continue
            // past the end of the status table.
            scanner.skipTo("<tr", "</table>");
        }
        addStatuses(statuses, true, false, true);

        // Rewinds so the recipient search starts from the top of the page, wherever the status
        // loop stopped.
        scanner.reset();
        scanner.skipTo("\"divDesti\"");

        // The first part of the recipient is the text returned by skipTo for the first "tdText"
        // div; each further line read below is appended with ", " between parts.
        String recipient = TextUtils.stripHtml(scanner.skipTo("<div class=\"tdText\">", "</div>"), true);

        while (scanner.hasMore) {
            recipient = TextUtils.join(recipient,
                    TextUtils.stripHtml(scanner.nextLine("</div>"), true), ", ");
        }
        addDetail(R.string.Recipient, recipient, delivery, position);
    }

    @Override
    public boolean isCanpar() {
        return true;
    }
}
