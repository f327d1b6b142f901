/*
 * Only opens the docket-tracking page and never parses a response. getAlternateId returns a
 * JavaScript snippet that fills the docket field with the tracking id and submits the search form.
 * supportsHistory and isSupported both return false.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

public class Gati extends Provider
{
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();
    
    @Override
    public String getUrl(final Delivery delivery, final int position, final String language)
    {
        return "https://www.gati.com/track-by-docket";
    }
    
    @Override
    public String getAlternateId(final Delivery delivery)
    {
        // The id is inserted inside a single-quoted script string, and only the first element with
        // the form class is submitted.
        return "document.getElementById('docket-nums').value='" + delivery.getTrackingId() + "';document.getElementsByClassName('docket-search-bar-form')[0].submit();";
    }
    
    @Override
    public int getId()
    {
        return R.string.Gati;
    }
    
    @Override
    public int getTextColorId()
    {
        return android.R.color.white;
    }
    
    @Override
    public int getBackgroundColorId()
    {
        return R.color.providerGatiBackgroundColor;
    }
    
    @Override
    public boolean supportsHistory()
    {
        return false;
    }
    
    @Override
    public boolean isSupported()
    {
        return false;
    }
}
