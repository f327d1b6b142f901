/*
 * Configures the inherited FFDX provider for one carrier by returning the fixed code "toll" as the
 * courier ID, API version and service code. It also adds a step that unwraps JSON responses.
 * fetchBody returns the string under key "d" when the response is a JSON object with a non-empty
 * value there, and otherwise passes the response through unchanged. onUrlDetected and
 * getRedirectUrl both use the cn query parameter of the carrier's track-and-trace page.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import json.JsonUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import builders.TrackingUrlBuilder;

import okhttp3.CookieJar;
import okhttp3.RequestBody;

import tasks.ParseCallback;

public class TollGlobalExp extends FFDX
{
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();
    
    @Override
    public int getId()
    {
        return R.string.TollGlobalExp;
    }
    
    @Override
    public String fetchBody(final String pUrl, final RequestBody pRequest, final String pAcceptLanguage, final String pReferer, final boolean pFollowRedirect, final HashMap<String, String> pHeaders, final CookieJar pRequestContext, final Delivery pDelivery, final int pCarrier, final ParseCallback<?, ?, ?> pParseCallback)
    {
        String response = super.fetchBody(pUrl, pRequest, pAcceptLanguage, pReferer, pFollowRedirect, pHeaders, pRequestContext, pDelivery, pCarrier, pParseCallback);
        try
        {
            // A response that is not a JSON object throws here. The error is only logged, and the
            // raw response is still returned, so the payload reaches the parser untouched.
            JSONObject responseObject = new JSONObject(response);
            String data = JsonUtils.getString(responseObject, "d");
            // A missing or empty "d" value also falls through to the raw response.
            if (StringUtils.isNotEmpty(data))
                return data;
        }
        catch (JSONException jsonException)
        {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", jsonException);
        }
        return response;
    }
    
    @Override
    public int getAltId()
    {
        return R.string.ShortTollGlobalExp;
    }
    
    @Override
    public int getTextColorId()
    {
        return android.R.color.white;
    }
    
    /**
     * This override and the next two all return the same code, "toll", for FFDX to use.
     */
    @Override
    public String getCourierId()
    {
        return "toll";
    }
    
    @Override
    public String getApiVersion()
    {
        return "toll";
    }
    
    @Override
    public String getServiceCode()
    {
        return "toll";
    }
    
    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl)
    {
        // Needs both the domain and a "cn=" parameter; otherwise the delivery is left untouched.
        if (pUrl.contains("tollgroup.com") && pUrl.contains("cn="))
            pDelivery.set(Delivery.TRACKING_ID,
                          extractUrlParam(pUrl, "cn", false));
    }
    
    @Override
    public int getBackgroundColorId()
    {
        return R.color.providerTollGroupBackgroundColor;
    }
    
    @Override
    public String getRedirectUrl(final Delivery pDelivery, final int pCarrier)
    {
        // The redirect puts the tracking ID into the same cn parameter that onUrlDetected reads.
        return TrackingUrlBuilder.build(pDelivery, pCarrier, true, false, new StringBuilder("http://www.tollgroup.com/toll-global-express-track-trace?cn="));
    }
}
