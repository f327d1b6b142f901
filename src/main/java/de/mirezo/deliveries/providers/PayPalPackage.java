/*
 * Describes a carrier that is marked unsupported, flagged as Cainiao-based and has no history
 * support. Its tracking link is a fixed site home page. getAlternateId returns a JavaScript
 * snippet that fills the page's barcodes field with the tracking number, then scrolls to and
 * focuses the ycode element.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;


import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class PayPalPackage extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.PayPalPackage;
	}

	@Override
	public int getAltId() {
		return R.string.ShortPayPalPackage;
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public boolean isCainiao() {
		return true;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPayPalPackageBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String emailLanguage) {
		return "http://www.ppbyb.com";
	}

	@Override
	public String getAlternateId(final Delivery delivery) {
		// The tracking number is placed between single quotes inside the script text.
		final String script = "document.getElementById('barcodes').value = '" + delivery.getTrackingId() + "';"
				+ "document.getElementById('ycode').scrollIntoView(true);document.getElementById('ycode').focus();";
		// When the device language is zh or cn, the script is returned to run as is.
		if (StringUtils.equalsAny(Locale.getDefault().getLanguage(), "zh", "cn")) {
			return script;
		} else {
			// For other languages, the script runs only if the page's cookie already contains
			// "lang=en". Otherwise the snippet sets an English language cookie and reloads the
			// page instead of filling the field.
			return "if (document.cookie.indexOf(\"lang=en\") >= 0) {" + script
					+ "} else {document.cookie=\"ppbyb%5Fcookies=lang=en; path=/;\"; location.reload(true);}";
		}
	}

}
