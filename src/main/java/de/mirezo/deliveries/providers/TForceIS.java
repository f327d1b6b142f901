package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import lib.app.core.html.HtmlUtils;
import lib.app.core.html.HtmlParser;

import common.app.base.util.RequestHelper;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

public class TForce extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getNameResId() {
        return R.string.TForce;
    }

    @Override
    public int getDisplayNameResId() {
        return R.string.DisplayTForce;
    }

    @Override
    public int getShortNameResId() {
        return R.string.ShortTForce;
    }

    @Override
    public int getTextColorResId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.providerTforceBackgroundColor;
    }

    @Override
    public void parseHistory(final HtmlParser aParser, final Delivery aDelivery, final int aIndex) {
        // Put each cell tag on its own line so the line-based skips and extracts below can find
        // every "<t" tag.
        aParser.replace("><t", ">\n<t");
        aParser.skipTo(new String[] {"\"dgPOD\""}, new String[0]);
        // Skip past the header row of the dgPOD table, staying inside that table.
        aParser.skipToWithin(new String[] {"</tr>", "<tr"}, "</table>");
        while (aParser.hasNext) {
            // Date and time share the same 10% width marker, so these two extracts must stay in
            // this order.
            final String date = aParser.extract("<td width=\"10%\">", "</td>", new String[] {"</table>"});
            final String time = aParser.extract("<td width=\"10%\">", "</td>", new String[] {"</table>"});
            final String country = aParser.extract("<td width=\"25%\">", "</td>", new String[] {"</table>"});
            final String status = aParser.extract("<td width=\"35%\">", "</td>", new String[] {"</table>"});

            // Date and time are joined with a space, giving something like "2023/04/01 3:15 PM".
            // The country is added after the status in parentheses.
            addStatus(RequestHelper.parseDateTime(date, " ", time, this, "yyyy/MM/dd h:mm a"), HtmlUtils.appendWrapped(status, country, " (", ")"), null, aDelivery.getDeliveryId(), aIndex, false, true);

            aParser.skipTo(new String[] {"<tr"}, new String[] {"</table>"});
        }
    }

    @Override
    public void parseDeliveryUrl(final Delivery aDelivery, final String aHtml) {
        // Only links to the provider site that carry a "ship" parameter are used. Other links
        // leave the delivery as it was.
        if (aHtml.contains("tforce-solutions.com") && aHtml.contains("ship=")) {
            final String trackingNumber = getUrlParameter(aHtml, "ship", false);
            aDelivery.set(Delivery.TRACKING_ID, trackingNumber);
        }
    }

    @Override
    public String getTrackingUrl(final Delivery aDelivery, final int aIndex, final String aParam) {
        return RequestHelper.buildUrl(this, aDelivery, aIndex, RequestHelper.newBuilder("http://www.tforce-solutions.com/quickTrackResult.aspx?ship="));
    }
}
