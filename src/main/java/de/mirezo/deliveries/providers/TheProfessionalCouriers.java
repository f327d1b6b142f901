/*
 * Tracks shipments on a form-based page that needs two requests. fetchBody loads the page once,
 * rebuilds the form's hidden fields into request data, and posts it back with a submit-button
 * field to get the full event list. onResponse then walks the GridView1 table, collecting one
 * status per row into a list that is handed to addStatuses in a single call at the end. getHeaders
 * adds Origin and Referer to requests, and onUrlDetected reads the id parameter from a pasted
 * tracking link.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import helpers.TextUtils;

import builders.DateStringBuilder;
import builders.StatusAdder;
import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

import parsing.HtmlScanner;

import de.mirezo.deliveries.network.HttpDefaults;

public class TheProfessionalCouriers extends Provider
{
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();
    
    @Override
    public String getUrl(final Delivery pDelivery, final int pCarrier, final String pLanguage)
    {
        return TrackingUrlBuilder.build(pDelivery, pCarrier, true, false, new StringBuilder("https://www.tpcindia.com/Tracking2014.aspx?id="), "&type=0&service=0");
    }
    
    @Override
    public HashMap<String, String> getHeaders(final String pLoadUrl, final Delivery pDelivery, final int pCarrier)
    {
        // Referer is set to the URL being loaded, so each request names itself as its own
        // referring page.
        HashMap<String, String> headers = new HashMap<>(2);
        headers.put("Origin", "https://www.tpcindia.com");
        headers.put("Referer", pLoadUrl);
        return headers;
    }
    
    @Override
    public void onResponse(final String pHtml, final Delivery pDelivery, final int pCarrier, final ParseCallback<?, ?, ?> pParseCallback)
    {
        // Optional whitespace before every tag starting with "<t" is replaced by a newline, so
        // each table, row and cell tag begins its own line.
        HtmlScanner scanner = new HtmlScanner(pHtml.replaceAll("[\\s]*<t", "\n<t"));
        ArrayList<Status> statusList = new ArrayList<>();
        
        scanner.skipTo("GridView1");
        while (scanner.hasMore)
        {
            String date = scanner.findBetween("<span>", "</span>", "</table>");
            date = TextUtils.stripHtml(date, true);
            // The time is the text from the end of the date span up to the next "<br". It is
            // stripped of markup and may come back empty.
            String time = scanner.skipTo("<br", "</table>");
            time = TextUtils.stripHtml(time, true);
            String description = scanner.findBetween("\">", "</td>", "</table>");
            description = TextUtils.clean(description);
            String location = scanner.findBetween("\">", "</a>", "</table>");
            location = TextUtils.clean(location);
            // A row without a time gets "00:00". The joined string then still has the date, a
            // space and a time, as the "MMM dd yyyy HH:mm" pattern requires.
            if(StringUtils.isEmpty(time))
                time = "00:00";
            // StatusAdder only appends to statusList here; nothing is stored until addStatuses
            // runs after the loop.
            StatusAdder.add(pDelivery, DateStringBuilder.build(date, " ", time, "MMM dd yyyy HH:mm"),
                            location, description, pCarrier, statusList);
            
            // Moves to the start of the next row before the loop checks hasMore again.
            scanner.skipTo("<tr", "</table>");
        }
        
        addStatuses(statusList, true, false, true);
    }
    
    @Override
    public String fetchBody(final String pUrl, final RequestBody pRequest, final String pAcceptLanguage, final String pReferer, final boolean pFollowRedirect, final HashMap<String, String> pHeaders, final CookieJar pRequestContext, final Delivery pDelivery, final int pCarrier, final ParseCallback<?, ?, ?> pParseCallback)
    {
        // The first call is a plain load of the tracking page, and its body is only used to
        // collect form fields.
        String html = super.fetchBody(pUrl, pRequest, pAcceptLanguage, pReferer, pFollowRedirect, pHeaders, pRequestContext, pDelivery, pCarrier, pParseCallback);
        // If the first response is empty, or no hidden fields give request data, the method
        // returns "". onResponse then gets nothing to parse instead of the unsubmitted page.
        if (StringUtils.isEmpty(html))
            return "";
        
        // buildFormQuery gathers the hidden input tags inside the form named aspnetForm into the
        // request data.
        String requestData = buildFormQuery(new HtmlScanner(html), "<form name=\"aspnetForm\"", "<input type=\"hidden\"", "/>", false, true);
        if (StringUtils.isEmpty(requestData))
            return "";
        
        // The added pair names the "View all details" button in percent-encoded form, so the
        // post-back acts like a press of that button.
        requestData = requestData + "&ctl00%24ContentPlaceHolder1%24Button8=View+all+details";
        
        // The second call sends the data as a form body to the same URL, with the same headers and
        // cookie jar. Its body is the method's result.
        return super.fetchBody(pUrl, RequestBody.create(requestData, HttpDefaults.FORM), pAcceptLanguage, pReferer, pFollowRedirect, pHeaders, pRequestContext, pDelivery, pCarrier, pParseCallback);
    }
    
    @Override
    public int getId()
    {
        return R.string.TheProfessionalCouriers;
    }
    
    @Override
    public int getAltId()
    {
        return R.string.ShortTheProfessionalCouriers;
    }
    
    @Override
    public int getTextColorId()
    {
        return R.color.providerTheProfessionalCouriersTextColor;
    }
    
    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl)
    {
        // The ID is taken from the id query parameter, and only on the carrier's domain.
        if (pUrl.contains("tpcindia.com") && pUrl.contains("id="))
            pDelivery.set(Delivery.TRACKING_ID,
                          extractUrlParam(pUrl, "id", false));
    }
    
    @Override
    public int getBackgroundColorId()
    {
        return R.color.providerTheProfessionalCouriersBackgroundColor;
    }
}
