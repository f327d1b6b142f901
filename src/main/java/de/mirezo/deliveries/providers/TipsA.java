/*
 * Looks up a shipment by posting a form to a fixed endpoint rather than by putting the tracking ID
 * in the URL: getUrl is constant and getRequestBody carries the ID. onResponse reads the details
 * table row by row, giving each row a date, an office number and a location. supportsHistory
 * returns false, and getRedirectUrl points to the carrier's general search page rather than a
 * per-shipment link.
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

import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

import de.mirezo.deliveries.network.HttpDefaults;

public class TipsA extends Provider
{
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();
    
    @Override
    public int getStringId()
    {
        return R.string.DisplayTipsA;
    }
    
    @Override
    public String getUrl(final Delivery pDelivery, final int pCarrier, final String pLanguage)
    {
        return "https://dinapaqweb.tipsa-dinapaq.com/consultaDestinatarios/detalle_envio_res_dest.php";
    }
    
    @Override
    public void onResponse(final String pHtml, final Delivery pDelivery, final int pCarrier, final ParseCallback<?, ?, ?> pParseCallback)
    {
        // Start each table tag on its own line
        HtmlScanner scanner = new HtmlScanner(pHtml.replace("><t", ">\n<t"));
        scanner.skipTo("\"datos-detalle\""); // Details table
        scanner.skipTo("</tr>", "</table>"); // Skip headers
        
        while (scanner.hasMore)
        {
            // The date cell is the one whose class ends in "numeric", and its text must match
            // day/month/year with hours and minutes.
            String date = scanner.findBetween("numeric\">", "</td>", "</table>");
            date = TextUtils.stripHtml(date, true);
            // Both the office number and the location sit in spans ending in "ellipsis"; the first
            // such span in a row is the office number and the second is the location.
            String officeNumber = scanner.findBetween("ellipsis\">", "</span>", "</table>");
            officeNumber = TextUtils.stripHtml(officeNumber, true);
            String location = scanner.findBetween("ellipsis\">", "</span>", "</table>");
            location = TextUtils.clean(location);
            Date dateObj = DateParser.parse("dd/MM/yyyy HH:mm", date);
            // The location text is passed as the status text, and the office number is passed in
            // the location position.
            addStatusParams(dateObj, location, officeNumber, pDelivery.getId(), pCarrier, false, true);
            
            // Moves to the next row start before the loop checks hasMore again.
            scanner.skipTo("<tr", "</table>");
        }
    }
    
    @Override
    public int getId()
    {
        return R.string.TipsA;
    }
    
    @Override
    public RequestBody getRequestBody(final Delivery pDelivery, final int pCarrier, final String pLanguage)
    {
        // The body is form-encoded. The tracking ID fills envio, busqueda is fixed to servicio,
        // and referencia and cliente are left empty.
        return RequestBody.create(TrackingUrlBuilder.build(pDelivery, pCarrier, true, false, new StringBuilder("busqueda=servicio&envio="), "&referencia=&cliente="), HttpDefaults.FORM);
    }
    
    @Override
    public int getAltId()
    {
        // The short name reuses the same display string that getStringId returns.
        return R.string.DisplayTipsA;
    }
    
    @Override
    public int getTextColorId()
    {
        return R.color.providerTipsATextColor;
    }
    
    @Override
    public boolean supportsHistory()
    {
        return false;
    }
    
    @Override
    public int getBackgroundColorId()
    {
        return R.color.providerTipsABackgroundColor;
    }
    
    @Override
    public String getRedirectUrl(final Delivery pDelivery, final int pCarrier)
    {
        return "https://www.tip-sa.com/localizacion-envios";
    }
}
