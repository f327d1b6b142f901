/*
 * Scrapes an HTML tracking page whose detailed-info fieldset lists events as date, status and
 * optional location blocks. For each event it joins the date and time text, parses it, and adds a
 * status with the status text and location. "</fieldset>" bounds every search, so parsing stops at
 * the end of that block.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import helpers.TextUtils;

import builders.DateStringBuilder;
import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class MHInternational extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.MHInternational;
	}

	@Override
	public int getAltId() {
		return R.string.ShortMHInternational;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerMhInternationalBackgroundColor;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerMhInternationalTextColor;
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pProviderSequence, final String pLocale) {
		return TrackingUrlBuilder.build(pDelivery, pProviderSequence, true, false, new StringBuilder("http://www.trackmail.co.uk/?tracking="));
	}

	@Override
	public void onResponse(final String pResponse, final Delivery pDelivery, final int pProviderSequence, final ParseCallback<?, ?, ?> pCallback) {
		final HtmlScanner scanner = new HtmlScanner(pResponse);
		scanner.skipTo("<fieldset name=\"detailedInfo\">");
		while (scanner.hasMore) {
			scanner.skipTo("<div class=\"itemdateinfo\">", "</fieldset>");
			final String date = TextUtils.clean(scanner.findBetween("<div class=\"itemkey\">", "</div>", "</fieldset>"));
			// The time comes from the detail div of the same date block, e.g. date "05 Mar 2021"
			// and time "14:30".
			final String time = scanner.findBetween("<div class=\"itemdetail\">", "</div>", "</fieldset>");
			scanner.skipTo("<div class=\"itemstatusinfo\">", "</fieldset>");
			final String status = scanner.findBetween("<div class=\"itemkey\">", "</div>", "</fieldset>");
			// The location is read only when the text returned by skipTo contains no closing div;
			// otherwise it is null.
			final String location = !scanner.skipTo("<div class=\"itemlocationinfo\">", "</fieldset>").contains("</div>") ? scanner.findBetween("<div class=\"itemkey\">", "</div>", "</fieldset>") : null;
			// Date and time are joined with a space and read as "dd MMM yyyy HH:mm", e.g. "05 Mar
			// 2021 14:30".
			addStatusParams(DateStringBuilder.build(date, " ", time, "dd MMM yyyy HH:mm"), status, location, pDelivery.getId(), pProviderSequence, false, true);
		}
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		// Only links with a tracking parameter are used, e.g. trackmail.co.uk/?tracking=AB123
		// gives AB123.
		if (pUrl.contains("trackmail.co.uk") && pUrl.contains("tracking=")) {
			pDelivery.set(Delivery.TRACKING_ID, extractUrlParam(pUrl, "tracking", false));
		}
	}
}
