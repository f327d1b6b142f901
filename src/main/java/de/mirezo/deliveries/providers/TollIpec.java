/*
 * Tracks shipments by pulling an object literal out of the carrier's search page and reading it as
 * JSON. fetchBody cuts out the text assigned to courierStopList and wraps it in braces again.
 * onResponse then turns the public entries of lifeCycleDetails into statuses and stores the
 * sender, recipient, service type, weight and an estimated delivery date. Entries whose date
 * cannot be parsed are held back and added only after all dated ones, each taking the date
 * StatusFactory.lastDate reports at that moment. onUrlDetected accepts three query parameters for
 * the tracking ID on either of two domains.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;

import json.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import storage.DeliveryDetailStore;
import storage.StatusFactory;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

public class TollIpec extends Provider
{
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();
    
    @Override
    public int getStringId()
    {
        return R.string.DisplayTollIpec;
    }
    
    @Override
    public String getUrl(final Delivery pDelivery, final int pCarrier, final String pLanguage)
    {
        return TrackingUrlBuilder.build(pDelivery, pCarrier, true, false, new StringBuilder("https://www.mytoll.com/?externalSearchQuery="));
    }
    
    @Override
    public void onResponse(final String pHtml, final Delivery pDelivery, final int pCarrier, final ParseCallback<?, ?, ?> pParseCallback)
    {
        try
        {
            // Load and add status history
            final JSONObject responseObj = new JSONObject(pHtml);
            // A missing or non-array lifeCycleDetails skips status handling, but the detail fields
            // below are still read.
            final JSONArray eventsObj = responseObj.optJSONArray("lifeCycleDetails");
            if (eventsObj != null)
            {
                List<Status> statusList = new ArrayList<>();
                for (int i = 0; i < eventsObj.length(); ++i)
                {
                    // An entry is kept only if its stageIndicator is not "0" and isPublic is true.
                    // optBoolean yields false when isPublic is absent, so entries without that
                    // flag are dropped.
                    final JSONObject st = eventsObj.getJSONObject(i);
                    
                    // Only public information
                    if (!"0".equals(JsonUtils.getString(st, "stageIndicator")) && st.optBoolean("isPublic"))
                    {
                        // Extract data
                        String date = JsonUtils.getString(st, "dateTimeStamp");
                        String status = JsonUtils.getString(st, "journeyStageName");
                        String addition = JsonUtils.getString(st, "eventPublicDescription");
                        // eventDesc is the fallback when eventPublicDescription is empty.
                        if (StringUtils.isEmpty(addition))
                            addition = JsonUtils.getString(st, "eventDesc");
                        // The location is built from suburb, state and country, and is null when
                        // the entry has no location object.
                        String location = formatLocation(st.optJSONObject("location"));
                        // Non-empty values shorter than 11 characters are treated as date-only and
                        // get " 12:00 PM" appended, so they fit the "d-M-y h:m a" pattern. For
                        // example, a 9-character day-month-year value becomes 18 characters with
                        // noon added. Longer values and empty ones pass through unchanged.
                        date = StringUtils.isNotEmpty(date) && date.length() < 11 ? date + " 12:00 PM" : date;
                        // The status text is the journey stage name and the unescaped description,
                        // separated by a newline.
                        String text = TextUtils.join(status, TextUtils.unescape(addition), "\n");
                        
                        // Entries without a parsable date are added after the loop
                        Date d = DateParser.parse("d-M-y h:m a", date);
                        // A null parse result marks the entry as undated. It is built with a null
                        // date and queued instead of being stored now.
                        if (d == null)
                            statusList.add(StatusFactory.create(pDelivery.getId(), null, text, location, pCarrier));
                        else
                            addStatusParams(d, text, location, pDelivery.getId(), pCarrier, false, true);
                    }
                }
                // This loop runs only after every dated entry has gone through addStatusParams,
                // and lastDate is queried again for each undated status rather than once for all.
                for (Status status : statusList)
                {
                    // StatusFactory.lastDate supplies the date for each undated status.
                    Date date = StatusFactory.lastDate(pDelivery.getId(), pCarrier, false, true);
                    // The date is written into the status as a formatted string before addStatus
                    // stores it.
                    status.set(Status.DATE, DateParser.format(date));
                    addStatus(status, false, false);
                }
            }
            
            // Sender
            List<DeliveryDetail> values = DeliveryDetailStore.load(pDelivery.getId(), pCarrier, false);
            // The details loaded just above are shared by every addOrMergeDetail call below, which
            // works against that one list.
            String sender = formatLocation(responseObj.optJSONObject("senderLocation"));
            addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pCarrier, R.string.Sender, sender), pDelivery, values);
            
            // Receiver
            String receiver = formatLocation(responseObj.optJSONObject("receiverLocation"));
            addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pCarrier, R.string.Recipient, receiver), pDelivery, values);
            
            // Service
            String serviceType = JsonUtils.getString(responseObj, "serviceType");
            // The service type is unescaped before storing, the same as the status descriptions.
            serviceType = TextUtils.unescape(serviceType);
            addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pCarrier, R.string.Service, serviceType), pDelivery, values);
            
            // Weight
            String weight = JsonUtils.getString(responseObj, "totalWeights");
            // totalWeights is handed over to addWeightKg as the raw string, without parsing here.
            addWeightKg(weight, pDelivery, pCarrier, values);
            
            // Estimated delivery
            String eta = JsonUtils.getString(responseObj, "eta");
            // The eta is read with a day/month/year pattern through parseRelativeDateUs, and an
            // estimate is stored only when that returns non-null.
            RelativeDate estimate = parseRelativeDateUs("d/M/y", eta);
            if (estimate != null)
                TrackingNumbers.setEstimatedDate(pDelivery, pCarrier, estimate);
        }
        catch (JSONException jsonException)
        {
            // Any JSON error stops parsing at that point and is only logged. This includes the ""
            // that fetchBody returns when the object is not found.
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", jsonException);
        }
    }
    
    @Override
    public int getId()
    {
        return R.string.TollIpec;
    }
    
    @Override
    public String fetchBody(final String pUrl, final RequestBody pRequest, final String pAcceptLanguage, final String pReferer, final boolean pFollowRedirect, final HashMap<String, String> pHeaders, final CookieJar pRequestContext, final Delivery pDelivery, final int pCarrier, final ParseCallback<?, ?, ?> pParseCallback)
    {
        final String html = super.fetchBody(pUrl, pRequest, pAcceptLanguage, pReferer, pFollowRedirect, pHeaders, pRequestContext, pDelivery, pCarrier, pParseCallback);
        // substringBetween returns null when either marker is missing, and the emptiness check
        // below covers that case as well as an empty match.
        String script = StringUtils.substringBetween(html, "courierStopList = {", "};");
        // The braces consumed by the markers are put back so the result parses as a JSON object.
        return StringUtils.isEmpty(script) ? "" : '{' + script.trim() + '}';
    }
    
    @Override
    public int getAltId()
    {
        return R.string.ShortTollIpec;
    }
    
    @Override
    public int getTextColorId()
    {
        return android.R.color.white;
    }
    
    /**
     * Builds an address from only the suburb, state and country fields, leaving the first four
     * formatAddress slots null. A null location object gives null.
     */
    public final String formatLocation(final JSONObject pLocation)
    {
        if (pLocation == null)
            return null;
        
        return formatAddress(null, null, null, null,
                            JsonUtils.getString(pLocation, "suburb"), JsonUtils.getString(pLocation, "state"), JsonUtils.getString(pLocation, "country"));
    }
    
    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl)
    {
        // Three parameter names are tried in order, and the first one present supplies the
        // tracking ID. A matching domain with none of them leaves the delivery unchanged.
        if (StringUtils.containsAny(pUrl, "toll.com.au", "mytoll.com"))
        {
            if (pUrl.contains("consignment="))
                pDelivery.set(Delivery.TRACKING_ID,
                              extractUrlParam(pUrl, "consignment", false));
            else if (pUrl.contains("shipmentReferences="))
                pDelivery.set(Delivery.TRACKING_ID,
                              extractUrlParam(pUrl, "shipmentReferences", false));
            else if (pUrl.contains("externalSearchQuery="))
                pDelivery.set(Delivery.TRACKING_ID,
                              extractUrlParam(pUrl, "externalSearchQuery", false));
        }
    }
    
    @Override
    public int getBackgroundColorId()
    {
        return R.color.providerTollGroupBackgroundColor;
    }
}
