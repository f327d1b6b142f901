/*
 * Builds a tracking URL with the number as the cte query parameter, but reports itself as
 * unsupported and reuses another provider's background colour resource.
 */
package de.mirezo.deliveries.providers;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import builders.TrackingUrlBuilder;

public class Jadlog extends Provider
{
	@Override
	public int getId()
	{
		return R.string.Jadlog;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerDpdBackgroundColor;
	}

	@Override
	public int getTextColorId()
	{
		return android.R.color.white;
	}

	@Override
	public boolean isSupported()
	{
		return false;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aPosition, final String aHtml)
	{
		return TrackingUrlBuilder.build(aDelivery, aPosition, true, false, new StringBuilder("https://www.jadlog.com.br/siteInstitucional/tracking.jad?cte="));
	}
}
