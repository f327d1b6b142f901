/*
 * Describes a parcel carrier whose tracking page is only linked, not parsed: it supplies display
 * resources, builds the tracking link from the tracking id, and reads the id back from a pasted
 * link.
 */
package de.mirezo.deliveries.providers;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import builders.TrackingUrlBuilder;

public class DeutschePostPP extends Provider
{
	@Override
	public int getStringId()
	{
		return R.string.DisplayDeutschePostPP;
	}

	@Override
	public String getUrl(final Delivery delivery, final int addInfo, final String urlType)
	{
		return TrackingUrlBuilder.build(delivery, addInfo, true, false, new StringBuilder("https://www.packet.deutschepost.com/web/portal-europe/packet_traceit?barcode="));
	}

	@Override
	public int getId()
	{
		return R.string.DeutschePostPP;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortDeutschePostPP;
	}

	@Override
	public int getTextColorId()
	{
		return android.R.color.black;
	}

	@Override
	public boolean isSupported()
	{
		return false;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url)
	{
		// Both checks must hold before the id is read from the barcode query parameter, e.g. a
		// link ending in barcode=AB123 sets the tracking id to AB123.
		if (url.contains("packet.deutschepost.com") && url.contains("barcode="))
		{
			final String trackingNumber = extractUrlParam(url, "barcode", false);
			delivery.set(Delivery.TRACKING_ID, trackingNumber);
		}
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerPostDeBackgroundColor;
	}
}
