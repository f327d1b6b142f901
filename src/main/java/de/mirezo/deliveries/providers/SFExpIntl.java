/*
 * Describes the international SF Express provider: its name resources, colours and a query page
 * URL built from the delivery. isSupported returns false.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import builders.TrackingUrlBuilder;

public class SFExpIntl extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	/**
	 * getId and getAltId both point at SF Express strings, with the B2C name as the main one.
	 */
	@Override
	public int getId() {
		return R.string.SFExpB2C;
	}

	@Override
	public int getAltId() {
		return R.string.SFExp;
	}

	@Override
	public int getStringId() {
		return R.string.DisplaySFExpIntl;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.black;
	}

	/**
	 * Returns a JavaScript snippet rather than an ID. The snippet scrolls the orderNos element
	 * into view and then calls queryBtn(). The delivery argument is not used.
	 */
	@Override
	public String getAlternateId(final Delivery delivery) {
		return "document.getElementById('orderNos').scrollIntoView(true);queryBtn();";
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("http://intl.sf-express.com/query/toOrderQuery.do?orderNos="));
	}

	@Override
	public boolean isSupported() {
		return false;
	}

}
