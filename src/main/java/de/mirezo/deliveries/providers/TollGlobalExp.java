package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import b0.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import e.JsonUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pe.StringUtils;

import vc.UrlBuilder;

import xd.HttpRequest;
import xd.RequestContext;

import yc.ParseCallback;

/**
 * Toll Global Express reuses the FFDX parsing but unwraps the JSON response first.
 */
public class TollGlobalExp extends FFDX
{
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();
    
    @Override
    public int getId()
    {
        return R.string.TollGlobalExp;
    }
    
    @Override
    public String fetchBody(final String pUrl, final HttpRequest pRequest, final String pAcceptLanguage, final String pReferer, final boolean pFollowRedirect, final HashMap<String, String> pHeaders, final RequestContext pRequestContext, final Delivery pDelivery, final int pCarrier, final ParseCallback<?, ?, ?> pParseCallback)
    {
        // The service may wrap its payload in a JSON object under "d".
        String response = super.fetchBody(pUrl, pRequest, pAcceptLanguage, pReferer, pFollowRedirect, pHeaders, pRequestContext, pDelivery, pCarrier, pParseCallback);
        try
        {
            JSONObject responseObject = new JSONObject(response);
            String data = JsonUtils.getString(responseObject, "d");
            // When "d" is missing or empty, or the body is not JSON, the raw response is passed on
            // unchanged.
            if (StringUtils.isNotEmpty(data))
                return data;
        }
        catch (JSONException jsonException)
        {
            Logger.getInstance(Deliveries.getContext()).e(getName(), "JSONException", jsonException);
        }
        return response;
    }
    
    @Override
    public int getAltId()
    {
        return R.string.ShortTollGlobalExp;
    }
    
    @Override
    public int getDescriptionId()
    {
        return android.R.color.white;
    }
    
    @Override
    public String getDomains()
    {
        return "toll";
    }
    
    @Override
    public String getAltDomains()
    {
        return "toll";
    }
    
    @Override
    public String getTrackingDomains()
    {
        return "toll";
    }
    
    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl)
    {
        if (pUrl.contains("tollgroup.com") && pUrl.contains("cn="))
            pDelivery.set(Delivery.TRACKING_ID,
                          buildParamString(pUrl, "cn", false));
    }
    
    @Override
    public int getShortNameId()
    {
        return R.color.providerTollGroupBackgroundColor;
    }
    
    @Override
    public String getRedirectUrl(final Delivery pDelivery, final int pCarrier)
    {
        return UrlBuilder.buildTrackingUrl(pDelivery, pCarrier, true, false, new StringBuilder("http://www.tollgroup.com/toll-global-express-track-trace?cn="));
    }
}
