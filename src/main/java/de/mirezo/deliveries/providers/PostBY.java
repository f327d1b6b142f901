/*
 * Reads Belarusian Post results from an HTML search page. onResponse compacts the markup so that
 * rows and cells start on new lines. It then scans every GridInfo table in turn with an
 * HtmlScanner and turns each row into a status. To reach the next table, the scanner is reset and
 * skips all the tables already read.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class PostBY extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId() {
        return R.string.DisplayPostBY;
    }

    @Override
    public String getUrl(Delivery delivery, int position, String language) {
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("http://webservices.belpost.by/searchRu.aspx?search="));
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int position,
                                   final ParseCallback<?,?,?> callback) {
        // Whitespace between tags is removed, then a line break is put before each tag that begins
        // with t and before each table end.
        final HtmlScanner scanner = new HtmlScanner(response.replaceAll(">[\\s]+<", "><")
                .replace("><t", ">\n<t").replace("</table>", "\n</table>"));

        // Each GridInfo table is read in turn; only the first one has a location column
        for (int index = 0; ; index++) {
            // Moves past the next GridInfo marker, the end of the following row and the start of
            // the next one. Once this finds nothing, hasMore is false and parsing stops.
            scanner.skipToAll(new String[]{"\"GridInfo", "</tr>", "<tr"});
            if (!scanner.hasMore) {
                break;
            }

            while (scanner.hasMore) {
                // Cells are read in the order date, status and, in the first table only, location;
                // each search is bounded by the table end.
                final String dateStr = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));
                final String status = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));

                String location = null;
                if (index == 0) {
                    location = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));
                }
                // A date containing a dot is read day first; any other date is read as
                // year-month-day.
                addStatusParams(DateParser.parse(dateStr.contains(".") ? "dd.MM.yyyy" :
                                "yyyy-MM-dd", dateStr), status, location,
                        delivery.getId(), position, false,
                        true);

                // Moves on to the next row, searching no further than the table end.
                scanner.skipTo("<tr", "</table>");
            }

            // Start over and skip the tables already read
            scanner.reset();
            // index + 1 tables are skipped, so the next pass of the outer loop starts at the table
            // after the ones already read.
            for (int i = 0; i <= index; i++) {
                scanner.skipToAll(new String[]{"\"GridInfo", "</table>"});
            }
        }
    }

    @Override
    public int getId() {
        return R.string.PostBY;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        if (url.contains("belpost.by") && url.contains("search=")) {
            final String tn = extractUrlParam(url, "search", false);
            delivery.set(Delivery.TRACKING_ID, tn);
        }
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostByBackgroundColor;
    }

}
