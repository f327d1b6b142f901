/*
 * Builds a browser tracking URL from the default locale and recognises such URLs so the tracking
 * id can be taken back out; isSupported returns false.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import builders.TrackingUrlBuilder;

public class PostUA extends Provider {
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public int getId() {
		return R.string.PostUA;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostUA;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPostUaBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int index, final String language) {
		final String locale = Locale.getDefault().getLanguage();
		// A language of ua or ru is upper-cased into the page name, and anything else uses EN. For
		// example, ru gives tracking_RU.html?barcode= followed by the id from TrackingUrlBuilder.
		return TrackingUrlBuilder.build(delivery, index, true, false, new StringBuilder("https://track.ukrposhta.ua/tracking_").append(StringUtils.equalsAny(locale, "ua", "ru") ? locale.toUpperCase() : "EN").append(".html?barcode="));
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// Only URLs that name the ukrposhta.ua host and hold a barcode parameter set the tracking
		// id.
		if ((url.contains("ukrposhta.ua")) && (url.contains("barcode="))) {
			delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "barcode", false));
		}
	}
}
