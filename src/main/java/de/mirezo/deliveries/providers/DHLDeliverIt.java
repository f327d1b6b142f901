/*
 * Tracks a shipment through a web notification page that needs both a tracking number and a post
 * code. getUrl builds the request from both values. onResponse scrapes the returned HTML status
 * table into Status entries and looks for an announced delivery date. onUrlDetected fills both
 * values from a pasted link to the same site. The parsed statuses go to addStatuses in one batch
 * after the loop, and an estimated date is stored only when some row announced one that could be
 * parsed.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import storage.StatusFactory;
import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class DHLDeliverIt extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId () {
        return R.string.DisplayDHLDeliverIt;
    }

    @Override
    public String getUrl (final Delivery delivery, final int position, final String extra) {
        // The base query ends with the post code parameter name, so the post code must be appended
        // first; the builder then ends with the tracking number parameter name, which
        // TrackingUrlBuilder completes before adding the extension suffix.
        final StringBuilder url = new StringBuilder("https://deliverit.dhl.com/webavisierung?p_p_id=webavisierung_WAR_OpList&p_p_lifecycle=1&p_p_state=normal&p_p_mode=view&p_p_col_id=column-1&p_p_col_count=1&_webavisierung_WAR_OpList_plz=");
        url.append(TrackingNumbers.getPostCode(delivery, position, true, false)).append("&_webavisierung_WAR_OpList_anr=");
        return TrackingUrlBuilder.build(delivery, position, true, false, url, "&_webavisierung_WAR_OpList_ext=true");
    }

    @Override
    public void onResponse (final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        final List<Status> parsedStatuses = new ArrayList<>();
        // Whitespace after every closing bracket is removed, and each tag beginning with "<t" is
        // moved to its own line. The td and tr tags then sit in compact markup that the
        // exact-match findBetween patterns below can find.
        final HtmlScanner sc = new HtmlScanner(response.replaceAll(">[\\s]*", ">").replaceAll("><t", ">\n<t"));
        // Parsing starts at the status list marker, so earlier tables on the page are never read
        // as status rows.
        sc.skipTo("\"tracking:statusList\"");
        RelativeDate lastDate = null;
        // Each pass reads the cells of one row in document order: columns 1, 3, 4 and 5, with
        // column 2 ignored.
        while (sc.hasMore) {
            final String dateTime = TextUtils.clean(sc.findBetween("<td class=\"col1\">", "</td>"));
            final String location = TextUtils.clean(sc.findBetween("<td class=\"col3\">", "</td>"));
            // Column 4 is kept raw because it may hold a showInfo('...') call whose first quoted
            // argument carries the long reason, which is extracted below before cleaning.
            final String shortOrLongReason = sc.findBetween("<td class=\"col4\">", "</td>");
            final String reason = TextUtils.clean(sc.findBetween("<td class=\"col5\">", "</td>"));
            final Date date = DateParser.parse("dd.MM.yyyy HH:mm", dateTime);
            // When location and reason match ignoring case, only one copy is kept. Otherwise the
            // location comes first and the reason is wrapped in " (" and ")".
            final String status = StringUtils.equalsIgnoreCase(reason, location) ? reason : TextUtils.joinWrapped(location, reason, " (", ")");
            final String longReason = StringUtils.substringBetween(shortOrLongReason, "showInfo('", "'");
            // The details line joins the cleaned short text and the long reason from showInfo with
            // ", ".
            final String details = TextUtils.join(TextUtils.clean(shortOrLongReason), TextUtils.clean(longReason), ", ");
            parsedStatuses.add(StatusFactory.create(delivery.getId(), date, status, details, position));

            // Take the delivery date from the first status that announces one
            if (lastDate == null && !StringUtils.isEmpty(status)) {
                String dateStr = null;
                if (status.contains("ustellung am")) {
                    dateStr = StringUtils.substringAfter(status, "ustellung am").trim();
                } else if (status.contains("geplant f\u00fcr den")) {
                    dateStr = StringUtils.substringAfter(status, "geplant f\u00fcr den").trim();
                }
                // When neither phrase occurs, dateStr stays null and is still passed to the
                // parser.
                lastDate = parseRelativeDateUs("dd.MM.yyyy", dateStr);
            }

            // Moves to the next row start; the loop ends once the scanner reports no more input.
            sc.skipTo("<tr");
        }

        if (lastDate != null) {
            TrackingNumbers.setEstimatedDate(delivery, position, lastDate);
        }

        addStatuses(parsedStatuses, true, false, true);
    }

    @Override
    public int getId () {
        return R.string.DHLDeliverIt;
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
    public int getBackgroundColorId () {
        return R.color.providerDhlBackgroundColor;
    }

    @Override
    public boolean isAsm () {
        return true;
    }

    @Override
    public void onUrlDetected (final Delivery delivery, final String url) {
        // All three markers must appear. The fields are written only when both extracted values
        // are non-empty, so a link carrying just one of them leaves the delivery unchanged.
        if (url.contains("deliverit.dhl.com") && url.contains("anr=") && url.contains("plz=")) {
            final String trackingId = extractUrlParam(url, "anr", false);
            final String postCode = extractUrlParam(url, "plz", false);

            if (StringUtils.isNoneEmpty(trackingId, postCode)) {
                delivery.set(Delivery.TRACKING_ID, trackingId);
                delivery.set(Delivery.POST_CODE, postCode);
            }
        }
    }
}
