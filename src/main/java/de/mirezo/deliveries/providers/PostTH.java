/*
 * Opens the postal tracking page in a browser view and fills it in by script; isSupported and
 * supportsHistory both return false, and no response parsing is defined. getAlternateId yields the
 * JavaScript that enters the tracking id into the page's form and submits it.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Locale;

public class PostTH extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public boolean supportsHistory() {
		return false;
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public int getId() {
		return R.string.PostTH;
	}

	@Override
	public int getAltId() {
		return R.string.ShortPostTH;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostTH;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPostThBackgroundColor;
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int index) {
		String language = Locale.getDefault().getLanguage();
		// Only a Thai default locale keeps th; any other language, e.g. de, falls back to en.
		if (!"th".equals(language)) {
			language = "en";
		}
		return "http://track.thailandpost.co.th/trackinternet/Default.aspx?lang=" + language;
	}

	@Override
	public String getUrl(final Delivery delivery, final int index, final String language) {
		return getUrlDefault(delivery, index);
	}

	@Override
	public String getAlternateId(final Delivery delivery) {
		final StringBuilder sb = new StringBuilder();
		sb.append("document.getElementById('TextBarcode').value = '");
		// The id is escaped before it goes inside the single-quoted literal, so a quote in it
		// cannot end the string early.
		sb.append(escapeJsString(String.valueOf(delivery.getTrackingId())));
		sb.append("';document.forms[\"Form1\"].submit();");
		return sb.toString();
	}

	private static String escapeJsString(final String value) {
		final StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

}
