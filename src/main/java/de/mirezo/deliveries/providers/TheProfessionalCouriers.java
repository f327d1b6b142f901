package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import e.StringJoiner;

import java.util.ArrayList;
import java.util.HashMap;

import pe.StringUtils;

import rc.TextUtils;

import vc.DateStringBuilder;
import vc.StatusAdder;
import vc.SuffixUrlBuilder;

import xd.HttpRequest;
import xd.RequestContext;

import yc.ParseCallback;

import z1.HtmlScanner;

import de.mirezo.deliveries.network.HttpDefaults;

/**
 * Tracking provider for tpcindia.com, an ASP.NET page that must be posted back before it shows the
 * full history.
 */
public class TheProfessionalCouriers extends Provider
{
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();
    
    @Override
    public String getUrl(final Delivery pDelivery, final int pCarrier, final String pLanguage)
    {
        return SuffixUrlBuilder.buildTrackingSuffixUrl(pDelivery, pCarrier, true, false, new StringBuilder("https://www.tpcindia.com/Tracking2014.aspx?id="), "&type=0&service=0");
    }
    
    @Override
    public HashMap<String, String> getHeaders(final String pLoadUrl, final Delivery pDelivery, final int pCarrier)
    {
        HashMap<String, String> headers = new HashMap<>(2);
        headers.put("Origin", "https://www.tpcindia.com");
        headers.put("Referer", pLoadUrl);
        return headers;
    }
    
    @Override
    public void onResponse(final String pHtml, final Delivery pDelivery, final int pCarrier, final ParseCallback<?, ?, ?> pParseCallback)
    {
        // Every table tag, along with the whitespace in front of it, is moved onto a new line so
        // the row markers line up.
        HtmlScanner scanner = new HtmlScanner(pHtml.replaceAll("[\\s]*<t", "\n<t"));
        ArrayList<Status> statusList = new ArrayList<>();
        
        scanner.advanceTo("GridView1");
        while (scanner.hasMore)
        {
            String date = scanner.extractBetween("<span>", "</span>", "</table>");
            date = TextUtils.removeTags(date, true);
            // The time is the text running up to the next "<br"; it is empty when the row has no
            // time.
            String time = scanner.advanceTo("<br", "</table>");
            time = TextUtils.removeTags(time, true);
            String description = scanner.extractBetween("\">", "</td>", "</table>");
            description = TextUtils.removeTags(description);
            String location = scanner.extractBetween("\">", "</a>", "</table>");
            location = TextUtils.removeTags(location);
            if(StringUtils.isEmpty(time))
                time = "00:00";
            // The date and time are joined, for example "Jan 05 2021" and "14:30" become "Jan 05
            // 2021 14:30".
            StatusAdder.add(pDelivery, DateStringBuilder.build(date, " ", time, "MMM dd yyyy HH:mm"),
                            location, description, pCarrier, statusList);
            
            scanner.advanceTo("<tr", "</table>");
        }
        
        // The statuses are collected first and then added together in one call.
        addStatuses(statusList, true, false, true);
    }
    
    @Override
    public String fetchBody(final String pUrl, final HttpRequest pRequest, final String pAcceptLanguage, final String pReferer, final boolean pFollowRedirect, final HashMap<String, String> pHeaders, final RequestContext pRequestContext, final Delivery pDelivery, final int pCarrier, final ParseCallback<?, ?, ?> pParseCallback)
    {
        // The first GET only returns the form; its hidden fields are reposted to request the full
        // details.
        String html = super.fetchBody(pUrl, pRequest, pAcceptLanguage, pReferer, pFollowRedirect, pHeaders, pRequestContext, pDelivery, pCarrier, pParseCallback);
        if (StringUtils.isEmpty(html))
            return "";
        
        String requestData = buildFormQuery(new HtmlScanner(html), "<form name=\"aspnetForm\"", "<input type=\"hidden\"", "/>", false, true);
        // Without any hidden form fields no postback can be built, so an empty body is returned.
        if (StringUtils.isEmpty(requestData))
            return "";
        
        // This simulates pressing the "View all details" button on the form.
        requestData = StringJoiner.appendQuery(requestData, "&ctl00%24ContentPlaceHolder1%24Button8=View+all+details");
        
        return super.fetchBody(pUrl, HttpRequest.create(requestData, HttpDefaults.DEFAULT), pAcceptLanguage, pReferer, pFollowRedirect, pHeaders, pRequestContext, pDelivery, pCarrier, pParseCallback);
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
    public int getDescriptionId()
    {
        return R.color.providerTheProfessionalCouriersTextColor;
    }
    
    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl)
    {
        if (pUrl.contains("tpcindia.com") && pUrl.contains("id="))
            pDelivery.set(Delivery.TRACKING_ID,
                          buildParamString(pUrl, "id", false));
    }
    
    @Override
    public int getShortNameId()
    {
        return R.color.providerTheProfessionalCouriersBackgroundColor;
    }
}
