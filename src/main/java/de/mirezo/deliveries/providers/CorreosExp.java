/*
 * Tracks Correos Express shipments from an HTML results page addressed by shipping number. The
 * event table gives date, location and description for each row. The scanner is then rewound for
 * each of three searches: sender, recipient and an agreed delivery date. Sender and recipient are
 * merged into details loaded once beforehand, and a parsed agreed date both adds a status and sets
 * the estimated date.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import storage.DeliveryDetailStore;
import storage.StatusFactory;
import storage.TrackingNumbers;

import helpers.DateParser;
import org.apache.commons.lang3.StringUtils;
import helpers.TextUtils;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class CorreosExp extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.CorreosExp;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerCorreosExpBackgroundColor;
    }

    @Override
    public int getAltId() {
        return R.string.ShortCorreosExp;
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String threadId) {
        return "https://s.correosexpress.com/SeguimientoSinCP/search?shippingNumber=" + TrackingNumbers.getTrackingId(delivery, position, true, false);
    }

    @Override
    public void onResponse(final String response, final Delivery delivery,
                           final int position, final ParseCallback<?, ?, ?> callback) {

        final HtmlScanner scanner = new HtmlScanner(response);

        scanner.skipTo("<table class=\"miyazaki");
        // The search for the table body is bounded by "</table>", so the rows read below begin
        // inside that table.
        scanner.skipTo("<tbody", "</table>");

        while (scanner.hasMore) {
            final String dateStr = TextUtils.clean(scanner.findBetween("hora\">", "</td>", "</table>"));
            // The marker "n\">" matches only the end of a class name, so it relies on the location
            // cell being the next such match after the time cell.
            String location = TextUtils.clean(scanner.findBetween("n\">", "</td>", "</table>"));
            final String desc = TextUtils.clean(scanner.findBetween("Estado\">", "</td>", "</table>"));

            String fixedDate = dateStr;
            if (StringUtils.contains(fixedDate, ","))
                fixedDate = StringUtils.trim(StringUtils.substringAfter(fixedDate, ","));
            Date date = DateParser.parse("d/M/y H:m", fixedDate);

            addStatusParams(date, desc, location, delivery.getId(), position, false, true);
        }

        // Loaded once and passed to both merges below, so sender and recipient are checked against
        // the same stored details.
        List<DeliveryDetail> detailsAll = DeliveryDetailStore.load(delivery.getId(), position, false);

        scanner.reset();
        String value = TextUtils.clean(scanner.skipTo("origin\">"));
        if (StringUtils.isNotEmpty(value)) {
            String originStr = value;
            // Drops a label that ends in ":", keeping only the text after the first colon; text
            // without a colon is kept whole.
            if (StringUtils.contains(originStr, ":"))
                originStr = StringUtils.substringAfter(originStr, ":");
            DeliveryDetail detail = DeliveryDetailStore.create(delivery.getId(), position, R.string.Sender, originStr);
            addOrMergeDetail(detail, delivery, detailsAll);
        }

        scanner.reset();
        value = TextUtils.clean(scanner.skipTo("destiny\">"));
        if (StringUtils.isNotEmpty(value)) {
            String destinyStr = value;
            if (StringUtils.contains(destinyStr, ":"))
                destinyStr = StringUtils.substringAfter(destinyStr, ":");
            DeliveryDetail detail = DeliveryDetailStore.create(delivery.getId(), position, R.string.Recipient, destinyStr);
            addOrMergeDetail(detail, delivery, detailsAll);
        }

        scanner.reset();
        value = TextUtils.clean(scanner.skipTo("Fecha concertada ("));

        // Without any "Fecha concertada (" text there is no agreed date, and parsing ends here.
        if (!StringUtils.isNotEmpty(value)) return;
        // Takes the text inside the parentheses and parses it in Spanish as full weekday, day,
        // full month name and year. A null result adds nothing.
        RelativeDate relDate = parseRelativeDateLocale("EEEEE d MMMMM y",
                TextUtils.between(value, "Fecha concertada (", ")", false),
                new Locale("es"));

        if (relDate != null) {
            // The agreed-date text is recorded as a status using the date from
            // StatusFactory.lastDate, and its parsed date becomes the estimate.
            addStatusParams(StatusFactory.lastDate(delivery.getId(), position, false, true)
                    , value, null, delivery.getId(), position, false, true);
            TrackingNumbers.setEstimatedDate(delivery, position, relDate);
        }
    }
}
