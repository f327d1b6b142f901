/*
 * Tracks a second carrier by fetching a results page with the number in the query string, then
 * reading rows of the dgPOD table. onResponse first splits cell tags onto their own lines. It then
 * reads four cells per row in a fixed order and joins them into one dated status entry.
 * onUrlDetected works the other way round: it takes a pasted link and stores the tracking number
 * it carries.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import helpers.TextUtils;

import parsing.HtmlScanner;

import builders.DateStringBuilder;
import builders.TrackingUrlBuilder;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import tasks.ParseCallback;

public class TForceIS extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.TForceIS;
    }

    @Override
    public int getStringId() {
        // The display label comes from getStringId, a different resource from getId, so this
        // provider can show a name other than its identifier.
        return R.string.DisplayTForce;
    }

    @Override
    public int getAltId() {
        return R.string.ShortTForce;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerTforceBackgroundColor;
    }

    @Override
    public void onResponse(final String aHtml, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aCallback) {
        final HtmlScanner aParser = new HtmlScanner(aHtml);
        // Put each cell tag on its own line so the line-based skips and extracts below can find
        // every "<t" tag.
        aParser.replace("><t", ">\n<t");
        // With an empty stop list, this search may cross the whole page to reach the table.
        aParser.skipToAll(new String[] {"\"dgPOD\""}, new String[0]);
        // Skip past the header row of the dgPOD table, staying inside that table.
        aParser.skipToAll(new String[] {"</tr>", "<tr"}, "</table>");
        while (aParser.hasMore) {
            // Date and time share the same 10% width marker, so these two extracts must stay in
            // this order.
            final String date = aParser.findBetween("<td width=\"10%\">", "</td>", new String[] {"</table>"});
            final String time = aParser.findBetween("<td width=\"10%\">", "</td>", new String[] {"</table>"});
            // Country and status are read after both 10% cells, so each row must list its cells as
            // 10%, 10%, 25% and 35% widths.
            final String country = aParser.findBetween("<td width=\"25%\">", "</td>", new String[] {"</table>"});
            final String status = aParser.findBetween("<td width=\"35%\">", "</td>", new String[] {"</table>"});

            // Date and time are joined with a space, giving something like "2023/04/01 3:15 PM".
            // The country is added after the status in parentheses.
            addStatusParams(DateStringBuilder.build(date, " ", time, "yyyy/MM/dd h:mm a"), TextUtils.joinWrapped(status, country, " (", ")"), null, aDelivery.getId(), aIndex, false, true);

            // Stopping at the end of the table means the last row ends the loop, and rows of any
            // later table are never read.
            aParser.skipToAll(new String[] {"<tr"}, new String[] {"</table>"});
        }
    }

    @Override
    public void onUrlDetected(final Delivery aDelivery, final String aHtml) {
        // Only links to the provider site that carry a "ship" parameter are used. Other links
        // leave the delivery as it was.
        if (aHtml.contains("tforce-solutions.com") && aHtml.contains("ship=")) {
            // The value after ship= becomes the delivery's tracking id, replacing what was stored.
            final String trackingNumber = extractUrlParam(aHtml, "ship", false);
            aDelivery.set(Delivery.TRACKING_ID, trackingNumber);
        }
    }

    @Override
    public String getUrl(final Delivery aDelivery, final int aIndex, final String aParam) {
        // Unlike TForceFM, the number travels in the query string, so no request body is built
        // here.
        return TrackingUrlBuilder.build(aDelivery, aIndex, true, false, new StringBuilder("http://www.tforce-solutions.com/quickTrackResult.aspx?ship="));
    }
}
