/*
 * Builds a link to a carrier's tracking page in a matching language and extracts the tracking id
 * from pasted links; no response parsing is done here.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Locale;

import language.LanguageChecker;

import builders.TrackingUrlBuilder;

public class DirectLink extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public String getUrl(final Delivery delivery, final int addInfo, final String urlType)
	{
		final StringBuilder sb = new StringBuilder("https://tracking.directlink.com/?locale=");
		final String lang = LanguageChecker.getLanguage();
		// Only the listed app languages are passed through as the locale, and every other language
		// gets en.
		switch (lang)
		{
			// Danish and Norwegian use the country code
			case "da":
			case "nb":
				// The default locale's country is lowercased, e.g. a country of NO gives
				// locale=no.
				sb.append(Locale.getDefault().getCountry().toLowerCase());
				break;
			case "ar":
			case "de":
			case "es":
			case "fi":
			case "fr":
			case "ja":
			case "sv":
			case "zh":
				sb.append(lang);
				break;
			default:
				sb.append("en");
		}

		// The tracking id goes last, after itemNumber=, and is appended by the shared builder.
		return TrackingUrlBuilder.build(delivery, addInfo, true, false, sb.append("&itemNumber="));
	}

	@Override
	public int getId()
	{
		return R.string.DirectLink;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortDirectLink;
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
	public void onUrlDetected(final Delivery delivery, final String url)
	{
		if (url.contains("tracking.directlink.com"))
		{
			// The parameters are tried in this order, so order_no wins over postal_ref_no and
			// itemNumber when a link carries several; a link with none of them leaves the delivery
			// unchanged.
			if (url.contains("order_no="))
			{
				final String trackingNumber = extractUrlParam(url, "order_no", false);
				delivery.set(Delivery.TRACKING_ID, trackingNumber);
			}
			else if (url.contains("postal_ref_no="))
			{
				final String trackingNumber = extractUrlParam(url, "postal_ref_no", false);
				delivery.set(Delivery.TRACKING_ID, trackingNumber);
			}
			else if (url.contains("itemNumber="))
			{
				final String trackingNumber = extractUrlParam(url, "itemNumber", false);
				delivery.set(Delivery.TRACKING_ID, trackingNumber);
			}
		}
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerDirectLinkBackgroundColor;
	}
}
