/*
 * Reads only the current status from the order tracking page and records it with the time of
 * parsing, since no date is taken from the page. getHeaders limits the accepted response encoding
 * to deflate. onUrlDetected takes the order parameter from matching links as the tracking id.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;
import java.util.HashMap;

import storage.TrackingNumbers;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class GlobalPost extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language)
	{
		return "https://www.globalpost.ru/delivery-tracking/?order=" + TrackingNumbers.getTrackingId(delivery, position, true, false);
	}
	
	@Override
	public HashMap<String, String> getHeaders(final String urlString, final Delivery delivery, final int position)
	{
		final HashMap<String, String> headers = new HashMap<>(1);
		headers.put("Accept-Encoding", "deflate");
		return headers;
	}
	
	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		// The newline after each closing strong tag ends the status text on its own line for the
		// scanner.
		final HtmlScanner s = new HtmlScanner(response.replace("</strong>", "</strong>\n"));
        // Moves to the "ref_status" marker first and then to its first strong tag, so the search
        // below reads the strong text that follows it.
        s.skipToAll(new String[] { "ref_status", "<strong>" });
		// The search stops at "</div>", so a block without a further strong tag yields no status
		// text.
		final String status = s.findBetween("<strong>", "</strong>", "</div>");
		addStatusParams(new Date(), status, null, delivery.getId(), position, false, false);
	}
	
	@Override
	public int getId()
	{
		return R.string.GlobalPost;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortGlobalPost;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerGlobalPostTextColor;
	}

	@Override
	public int getBackgroundColorId()
	{
		return android.R.color.white;
	}
	
	@Override
	public void onUrlDetected(final Delivery delivery, final String url)
	{
        if (url.contains("globalpost.ru") && url.contains("order=")) {
            final String id = extractUrlParam(url, "order", false);
            delivery.set(Delivery.TRACKING_ID, id);
        }
	}
}
