/*
 * Shared parser for carriers whose tracking pages use the same HTML table layout. Subclasses
 * supply getDatePattern and may override the marker methods. onResponse moves past the table
 * marker and the header row, then reads the date, place, code, status and description cells of
 * each row in that fixed order and adds one status per row. Every marker method receives the
 * scanner, so an override can inspect the page before choosing its marker.
 */
package de.mirezo.deliveries.providers;

import androidx.annotation.NonNull;

import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import helpers.DateParser;
import helpers.TextUtils;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public abstract class IPSWebTracking extends Provider {
    @Override
    public void onResponse(@NonNull final String response, final Delivery delivery,
            final int position, @NonNull final ParseCallback<?, ?, ?> callback) {
        final HtmlScanner s = new HtmlScanner(response);
        // skipToAll is given both markers in order: first the table marker, then the end of the
        // table's first row.
        s.skipToAll(new String[]{getTableMarker(s), "</tr>"});

        while (s.hasMore) {
            final Date eventDate = DateParser.parse(getDatePattern(), s.findBetween(getDateMarker(s), "</td>", "</table>"));
            final String location = s.findBetween(getPlaceMarker(s), "</td>", "</table>");

            // The code and place are combined by formatCityCountry into the status location. The
            // status and the cleaned description are joined with a line break into the event text.
            final String code = s.findBetween(getCodeMarker(s), "</td>", "</table>");
            String eventDescription = TextUtils.join(s.findBetween(getStatusMarker(s), "</td>", "</table>"), TextUtils.clean(s.findBetween(getDescriptionMarker(s), "</td>", "</table>")), "\n");

            addStatusParams(eventDate, eventDescription, formatCityCountry(code, location), delivery.getId(), position, false, true);
            // Moving to the next row opening tag before the next pass keeps the date read from
            // landing inside the current row.
            s.skipTo("<tr", "</table>");
        }
    }

    /**
     * Pattern given to DateParser for every row's date cell; it must match the date format of the
     * subclass's page.
     */
    public abstract String getDatePattern();

    public String getTableMarker(final HtmlScanner s) {
        return "tabmen";
    }

    /**
     * The default markers for date, code, status and description are identical, so these cells are
     * simply the next matches in reading order, interleaved with the place cell.
     */
    public String getCodeMarker(final HtmlScanner s) {
        return "%\">";
    }

    public String getPlaceMarker(final HtmlScanner s) {
        return "<td colspan=\"2\" align=\"center\">";
    }

    public String getDateMarker(final HtmlScanner s) {
        return "%\">";
    }

    public String getStatusMarker(final HtmlScanner s) {
        return "%\">";
    }

    public String getDescriptionMarker(final HtmlScanner s) {
        return "%\">";
    }

}
