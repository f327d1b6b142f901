/*
 * Describes a provider that is flagged unsupported and has no history. It gives a tracking page in
 * Romanian or English and a script string that writes the tracking ID into the page's number
 * field.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import language.LanguageChecker;

import org.json.JSONObject;

public class PostRO extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId()
	{
		return R.string.DisplayPostRO;
	}

	@Override
	public int getId()
	{
		return R.string.PostRO;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortPostRO;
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
	public boolean supportsHistory()
	{
		return false;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerPostRoBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pIndex, final String pAlternateUrl)
	{
		// A Romanian UI gets the site root path, and any other language gets the "en/" subpath,
		// e.g. .../en/track-trace.html.
		return "https://www.posta-romana.ro/" + (LanguageChecker.isLanguage("ro") ? "" : "en/") + "track-trace.html";
	}

	@Override
	public String getAlternateId(final Delivery pDelivery)
	{
		// Quoting with JSONObject.quote keeps any quote characters in the ID inside the script's
		// string literal.
		return "document.getElementById('nr_trimitere').value = " + JSONObject.quote(pDelivery.getTrackingId()) + ";";
	}
}
