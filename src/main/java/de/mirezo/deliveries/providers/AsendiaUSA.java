/*
 * Tracks Asendia USA parcels by fetching an HTML page for the tracking number and scanning it line
 * by line. The scanner moves forward only, so onResponse reads the postal table, then the carrier
 * table, then the expected delivery panel, in that order. Both tables go through parseStatusTable,
 * and their rows are added as one combined list. An expected delivery date, when present, is added
 * as an extra status text and, if it parses, stored as the item's estimated date. onUrlDetected
 * reads the "p" query parameter of a pasted tracking URL as the tracking id.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.List;

import storage.TrackingNumbers;
import storage.StatusFactory;

import helpers.TextUtils;

import builders.DateStringBuilder;
import builders.StatusAdder;
import builders.TrackingUrlBuilder;

import parsing.HtmlScanner;

import tasks.ParseCallback;

import org.apache.commons.lang3.StringUtils;

public class AsendiaUSA extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.AsendiaUSA;
    }

    @Override
    public int getAltId() {
        return R.string.ShortAsendia;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerAsendiaBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.black;
    }

    @Override
    public String getUrlDefault(final Delivery pDelivery, final int pItemPosition) {
        return TrackingUrlBuilder.build(pDelivery, pItemPosition, true, false,
                                        new StringBuilder("http://tracking.asendiausa.com/t.aspx?p="));
    }

    @Override
    public String getUrl(final Delivery pDelivery, final int pDetail, final String pTrackingNumber) {
        // pDetail is passed where the other builders take an item position, so it picks which
        // tracking number goes after "p=".
        return TrackingUrlBuilder.build(pDelivery, pDetail, true, false,
                                        new StringBuilder("http://tracking.asendiausa.com/get_packageID.aspx?d=1&c=0&p="));
    }

    @Override
    public void onResponse(final String pHtml, final Delivery pDelivery, final int pItemPosition,
                           final ParseCallback<?, ?, ?> pParseCallback) {
        // put every table tag on its own line so the scanner can step through rows and cells
        final HtmlScanner scanner = new HtmlScanner(pHtml.replace("><t", ">\n<t"));
        // parseStatusTable leaves the scanner at the end of the postal table. nextLine then moves
        // past that line before searching for the carrier table.
        scanner.skipTo("gvPostal");
        final List<Status> postalMailStatuses = parseStatusTable(scanner, pDelivery, pItemPosition);

        scanner.nextLine();
        scanner.skipTo("gvCarrier");
        final List<Status> carrierStatuses = parseStatusTable(scanner, pDelivery, pItemPosition);

        // Postal rows come before carrier rows in the list, and addStatuses is called once for
        // both tables.
        postalMailStatuses.addAll(carrierStatuses);
        addStatuses(postalMailStatuses, true, false, true);

        scanner.nextLine();
        // This runs after both tables because the scanner cannot go back to earlier text.
        scanner.skipTo("pnlExpectedDeliveryDate");
        // The search stops at "</div>", so a panel without this span gives an empty or null
        // result, and the block below is skipped.
        final String expectedDeliveryDate = scanner.findBetween("<span id=\"lblExpectedDeliveryDate\" style=\"color:Blue;font-weight:bold;\">", "</span>",
                                                                   "</div>");

        if (StringUtils.isNotEmpty(expectedDeliveryDate)) {

            final String date = TextUtils.clean(expectedDeliveryDate);
            // The estimated date is added as a status text, using the date from
            // StatusFactory.lastDate for this item.
            addStatusParams(StatusFactory.lastDate(pDelivery.getId(), pItemPosition, false, true), date, null, pDelivery.getId(), pItemPosition, false, false);

            // Only the text before the first space is parsed. If the field holds a date followed
            // by more words, only the leading "MM/dd/yyyy" part reaches the parser.
            final String dateInit = StringUtils.substringBefore(date, " ");
            final RelativeDate holdDate = parseRelativeDateUs("MM/dd/yyyy", dateInit);

            // parseRelativeDateUs returns null when the text does not match the pattern, and then
            // no estimated date is stored.
            if (holdDate != null) {
                TrackingNumbers.setEstimatedDate(pDelivery, pItemPosition, holdDate);
            }
        }
    }

    /**
     * Reads one status table, starting at the scanner's current position, into a new list without
     * adding it to the delivery. Each row must hold date, time and status cells in that order.
     */
    public final List<Status> parseStatusTable(final HtmlScanner pScanner, final Delivery pDelivery, final int pItemPosition) {
        final List<Status> result = new ArrayList<>();

        // Skips the header row by moving past its closing "</tr>". The search stops at "</table>"
        // when the table has no rows.
        pScanner.skipTo("</tr>", "</table>");

        // The loop runs while the scanner reports more text. The skipTo at the end of each pass
        // finds the next row or stops at the end of the table.
        while (pScanner.hasMore) {

            final String date = TextUtils.clean(pScanner.findBetween("<td>", "</td>", "</table>"));
            final String time = TextUtils.clean(pScanner.findBetween("<td>", "</td>", "</table>"));
            final String status = TextUtils.clean(pScanner.findBetween("<td>", "</td>", "</table>"));

            // Date and time are joined with a space and parsed together as "MM/dd/yyyy HH:mm".
            StatusAdder.add(pDelivery, DateStringBuilder.build(date, " ", time, "MM/dd/yyyy HH:mm"), status, null, pItemPosition, result);

            pScanner.skipTo("<tr", "</table>");
        }

        return result;
    }

    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
        // The URL must be on the asendiausa.com host and carry a "p=" parameter.
        if (!pUrl.contains("asendiausa.com") || !pUrl.contains("p=")) {
            return;
        }

        final String trackingId = extractUrlParam(pUrl, "p", false);
        pDelivery.set(Delivery.TRACKING_ID, trackingId);
    }
}
