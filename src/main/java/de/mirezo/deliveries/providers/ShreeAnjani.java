/*
 * Reads the current state of an Anjani courier consignment. The result page shows a single status
 * text and no history, so onResponse records at most one status.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class ShreeAnjani extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getId() {
		return R.string.ShreeAnjani;
	}

	@Override
	public int getAltId() {
		return R.string.ShortShreeAnjani;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerShreeAnjaniTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.black;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aFor) {
		return TrackingUrlBuilder.build(aDelivery, aIndex, true, false, new StringBuilder("http://anjanicourier.in/Doc_Track.aspx?No="));
	}

	@Override
	public void onResponse(final String aResponse, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aParseCallback) {
		HtmlScanner scanner = new HtmlScanner(aResponse);
		// The status span is searched across the whole page with no end marker.
		final String status = TextUtils.clean(scanner.findBetween("<span id=\"lblStatus\">", "</span>"));

		// An empty status adds nothing. The status is stamped with the current time because the
		// page gives no event time.
		if (StringUtils.isNotEmpty(status))
			addStatusParams(new Date(), status, null, aDelivery.getId(), aIndex, false, false);
	}
}
