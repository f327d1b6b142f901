/*
 * Scrapes a shipment's event table from the carrier's recipient page, which is addressed by the s
 * query parameter. onResponse replaces the openings of the cells it needs with one short marker
 * and reads five cells per row. It gathers the statuses in a list that is stored with a single
 * addStatuses call after the loop.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import helpers.TextUtils;

import builders.DateStringBuilder;
import builders.StatusAdder;
import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class TourlineExp extends Provider
{
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();
    
    @Override
    public String getUrl(final Delivery pDelivery, final int pCarrier, final String pLanguage)
    {
        return TrackingUrlBuilder.build(pDelivery, pCarrier, true, false, new StringBuilder("http://www.tourlineexpress.com/AreaClientes/Views/Destinatarios.aspx?s="));
    }
    
    @Override
    public void onResponse(final String pHtml, final Delivery pDelivery, final int pCarrier, final ParseCallback<?, ?, ?> pParseCallback)
    {
        // After each "<t" tag is moved to its own line, every td opening whose attributes use only
        // the characters in the bracket class is replaced by "<OP>". For example, <td
        // width="150px"> matches, because each of its attribute characters is in the class. All
        // wanted cells can then be found with one fixed marker.
        HtmlScanner scanner = new HtmlScanner(pHtml.replaceAll("[\\s]*<t", "\n<t").replaceAll("<td [width=\"150|syle:px;]+>", "<OP>"));
        ArrayList<Status> statusList = new ArrayList<>();
        
        scanner.skipTo("gvDetails");
        while (scanner.hasMore)
        {
            // The five cells come in the order date, time, location, description, status.
            String date = scanner.findBetween("<OP>", "</td>", "</table>");
            String time = scanner.findBetween("<OP>", "</td>", "</table>");
            String location = scanner.findBetween("<OP>", "</td>", "</table>");
            location = TextUtils.clean(location);
            String description = scanner.findBetween("<OP>", "</td>", "</table>");
            description = TextUtils.clean(description);
            String status = scanner.findBetween("<OP>", "</td>", "</table>");
            status = TextUtils.clean(status);
            // Date and time are joined with a space and parsed as year-month-day with a one- or
            // two-digit hour.
            Date d = DateStringBuilder.build(date, " ", time, "yyyy-MM-dd H:mm");
            // An empty location becomes "-", so the status is always joined to a non-empty
            // location part.
            location = StringUtils.isEmpty(location) ? "-" : location;
            // The location and status, joined with the status in parentheses, take the location
            // position, and the description cell is passed as the description.
            StatusAdder.add(pDelivery, d, TextUtils.joinWrapped(location, status, " (", ")"), description, pCarrier, statusList);
            
            
            scanner.skipTo("<tr", "</table>");
        }
        
        addStatuses(statusList, true, false, true);
    }
    
    @Override
    public int getId()
    {
        return R.string.TourlineExp;
    }
    
    @Override
    public int getAltId()
    {
        return R.string.ShortTourlineExp;
    }
    
    @Override
    public int getTextColorId()
    {
        return R.color.providerTourlineExpTextColor;
    }
    
    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl)
    {
        // Needs both the domain and an "s=" parameter; otherwise the delivery is left untouched.
        if (pUrl.contains("tourlineexpress.com") && pUrl.contains("s="))
            pDelivery.set(Delivery.TRACKING_ID,
                          extractUrlParam(pUrl, "s", false));
    }
    
    @Override
    public int getBackgroundColorId()
    {
        return android.R.color.white;
    }
}
