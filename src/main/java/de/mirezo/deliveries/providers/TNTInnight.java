/*
 * Tracks one carrier's consignments by building a tracking-page URL from the delivery's tracking
 * ID, scraping the event table out of the returned HTML, and recognising the carrier's own
 * tracking links so the ID can be read back out of them. getUrl supplies the request. onResponse
 * turns each table row into a status through addStatusParams. onUrlDetected is the reverse path:
 * it fills Delivery.TRACKING_ID from a pasted URL.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import storage.TrackingNumbers;

import helpers.DateParser;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class TNTInnight extends Provider
{
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();
    
    @Override
    public String getUrl(final Delivery pDelivery, final int pCarrier, final String pLanguage)
    {
        // The tracking ID is lowercased before it is appended as the pbarcode query value.
        return "https://tcs.tntinnight.de/pls/stcs/STCS_TRACK_AND_TRACE.Info?pbarcode=" + TrackingNumbers.getTrackingId(pDelivery, pCarrier, true, false).toLowerCase();
    }
    
    @Override
    public void onResponse(final String pHtml, final Delivery pDelivery, final int pCarrier, final ParseCallback<?, ?, ?> pParseCallback)
    {
        // Start each table tag on its own line
        HtmlScanner scanner = new HtmlScanner(pHtml.replace("<t", "\n<t"));
        // Everything before the element with id "datenblatt" is passed over, so rows of tables
        // earlier in the page are never read as events.
        scanner.skipTo("id=\"datenblatt\"");
        
        while (scanner.hasMore)
        {
            scanner.skipTo("<tr>", "</table>");
            scanner.findBetween("<td>", "</td>", "</table>"); // First column is skipped
            String description = scanner.findBetween("<td>", "</td>", "</table>");
            String location = scanner.findBetween("<td>", "</td>", "</table>");
            String datetime = scanner.findBetween("<td>", "</td>", "</table>");
            // The fourth cell must match "dd.MM.yyyy HH:mm:ss", which is day first and includes
            // seconds. The parsed Date goes to addStatusParams together with the description and
            // location cells.
            Date date = DateParser.parse("dd.MM.yyyy HH:mm:ss", datetime);
            addStatusParams(date, description, location, pDelivery.getId(), pCarrier, true, true);
        }
    }
    
    @Override
    public int getId()
    {
        return R.string.TNTInnight;
    }
    
    @Override
    public int getAltId()
    {
        return R.string.ShortTNTInnight;
    }
    
    @Override
    public int getTextColorId()
    {
        return android.R.color.white;
    }
    
    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl)
    {
        if (pUrl.contains("tntinnight.de"))
        {
            // String.contains is case-sensitive, so the "pbarcode" and "pBarcode" spellings are
            // each tested and extracted under their own name. A URL with neither spelling leaves
            // the tracking ID unchanged.
            if (pUrl.contains("pbarcode="))
                pDelivery.set(Delivery.TRACKING_ID,
                              extractUrlParam(pUrl, "pbarcode", false));
            else if (pUrl.contains("pBarcode="))
                pDelivery.set(Delivery.TRACKING_ID,
                              extractUrlParam(pUrl, "pBarcode", false));
        }
    }
    
    @Override
    public int getBackgroundColorId()
    {
        return R.color.providerTntBackgroundColor;
    }
    
    @Override
    public boolean isAcs()
    {
        return true;
    }
}
