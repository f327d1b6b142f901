/*
 * Describes a tracking provider that is flagged unsupported and has no history. It does not fetch
 * data itself: it gives a fixed tracking page address and a script string that fills in the
 * reference field and clicks the element with the captcha class.
 */
package de.mirezo.deliveries.providers;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import org.json.JSONObject;

public class PostPlus extends Provider
{
	@Override
	public int getId()
	{
		return R.string.PostPlus;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerPostPlusTextColor;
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

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerPostPlusBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pIndex, final String pAlternateUrl)
	{
		return "https://www.post-plus.net/de/#tracking";
	}

	@Override
	public String getAlternateId(final Delivery pDelivery)
	{
		// JSONObject.quote wraps the tracking ID as an escaped string literal, so quotes or
		// backslashes in it cannot break the script.
		return "document.getElementById('reference_code').value=" + JSONObject.quote(pDelivery.getTrackingId()) + ";" +
				"document.getElementsByClassName('g-recaptcha')[0].click();";
	}
}
