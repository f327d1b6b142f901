/*
 * Scrapes a token-based tracking page. getUrl appends the delivery's tracking ID as the token
 * parameter, and onResponse reads the event grid that follows the "Extra details" text.
 * onUrlDetected takes the token back out of a pasted link. Each grid row holds three cells in a
 * fixed order (datetime, description, location), which onResponse merges into a single status
 * text.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Temando extends Provider
{
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();
    
    @Override
    public String getUrl(final Delivery pDelivery, final int pCarrier, final String pLanguage)
    {
        return TrackingUrlBuilder.build(pDelivery, pCarrier, true, false, new StringBuilder("http://www.temando.com/education/track-your-item?token="));
    }
    
    @Override
    public void onResponse(final String pHtml, final Delivery pDelivery, final int pCarrier, final ParseCallback<?, ?, ?> pParseCallback)
    {
        // Whitespace before each closing div and after each cell opening is removed first. This
        // way the strings read between cell markers hold only the cell text, and the "-"
        // comparison and the date parse below see no padding.
        HtmlScanner scanner = new HtmlScanner(pHtml
                .replaceAll("[\\s]+</div>", "</div>")
                // Strip leading whitespaces
                .replaceAll("<div class=\"tracking__tcell\">[\\s]+", "<div class=\"tracking__tcell\">"));
                scanner.skipTo("Extra details");
                
                while (scanner.hasMore)
                {
                    String datetime = scanner.findBetween("<div class=\"tracking__tcell\">", "</div>", "</form>");
                    String description = scanner.findBetween("<div class=\"tracking__tcell\">", "</div>", "</form>");
                    String location = scanner.findBetween("<div class=\"tracking__tcell\">", "</div>", "</form>");
                    // The datetime cell is expected as year-month-day followed by a time with
                    // seconds.
                    Date date = DateParser.parse("yyyy-MM-dd HH:mm:ss", datetime);
                    // A location of exactly "-" means none is given, so the text is the
                    // description alone. Otherwise the description and the location are joined,
                    // with the location wrapped in " (" and ")".
                    location = "-".equals(location) ? description : TextUtils.joinWrapped(description, location, " (", ")");
                    
                    // The combined text goes in the description slot and the location argument is
                    // null, because the location is already part of the text.
                    addStatusParams(date, location, null, pDelivery.getId(), pCarrier, false, true);
                }
    }
    
    @Override
    public int getId()
    {
        return R.string.Temando;
    }
    
    @Override
    public int getAltId()
    {
        return R.string.ShortTemando;
    }
    
    @Override
    public int getTextColorId()
    {
        return R.color.providerTemandoCouriersTextColor;
    }
    
    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl)
    {
        // Both the domain and a "token=" parameter must be present; otherwise the delivery is left
        // untouched.
        if (pUrl.contains("temando.com") && pUrl.contains("token="))
            pDelivery.set(Delivery.TRACKING_ID,
                          extractUrlParam(pUrl, "token", false));
    }
    
    @Override
    public int getBackgroundColorId()
    {
        return android.R.color.white;
    }
}
