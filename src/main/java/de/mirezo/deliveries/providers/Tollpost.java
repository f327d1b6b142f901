/*
 * Reuses the PostNord parsing under this carrier's own names, colours and endpoints. getUrl
 * requests a REST track-and-trace path with the tracking ID appended, while getRedirectUrl points
 * to a public tracking page. onUrlDetected reads the ID from a path segment of a pasted link
 * instead of from a query parameter.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import builders.TrackingUrlBuilder;

public class Tollpost extends PostNord
{
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();
    
    @Override
    public int getStringId()
    {
        return R.string.DisplayTollpost;
    }
    
    @Override
    public String getUrl(final Delivery pDelivery, final int pCarrier, final String pLanguage)
    {
        // The tracking ID is appended as the last path segment rather than as a query value.
        return TrackingUrlBuilder.build(pDelivery, pCarrier, true, false, new StringBuilder("http://www.postnordlogistics.no/XMLServer/rest/trackandtrace/"));
    }
    
    @Override
    public int getId()
    {
        return R.string.Tollpost;
    }
    
    @Override
    public int getAltId()
    {
        return R.string.ShortTollpost;
    }
    
    @Override
    public int getTextColorId()
    {
        return R.color.providerTollpostTextColor;
    }
    
    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl)
    {
        if (pUrl.contains("tollpost.no"))
        {
            // The ID is the text after "tracking/" or "SOPS/" up to the next "/", and the
            // "tracking/" form is checked first.
            if (pUrl.contains("tracking/"))
                pDelivery.set(Delivery.TRACKING_ID,
                              extractDecoded(pUrl, "tracking/", "/", false));
            else if (pUrl.contains("SOPS/"))
                pDelivery.set(Delivery.TRACKING_ID,
                              extractDecoded(pUrl, "SOPS/", "/", false));
        }
    }
    
    @Override
    public int getBackgroundColorId()
    {
        return android.R.color.white;
    }
    
    @Override
    public String getRedirectUrl(final Delivery pDelivery, final int pCarrier)
    {
        // The redirect uses a different host and path from getUrl, but the ID is still appended as
        // the last segment.
        return TrackingUrlBuilder.build(pDelivery, pCarrier, true, false, new StringBuilder("https://minside.postnord.no/public-services/tracking/"));
    }
}
