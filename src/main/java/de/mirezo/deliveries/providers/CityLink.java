/*
 * Scrapes the City Link tracking page, whose URL is the tracking path with the number and a
 * trailing slash. onResponse pairs each col-sm-3 block, the date, with the col-sm-5 block that
 * follows, the text, and adds all resulting statuses in one call. onUrlDetected accepts three link
 * forms.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import parsing.HtmlScanner;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import storage.StatusFactory;

public class CityLink extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.CityLink;
	}

	@Override
	public int getAltId() {
		return R.string.ShortCityLink;
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pDetailsId, final String pLanguage) {
		return TrackingUrlBuilder.build(pDelivery, pDetailsId, true, false, new StringBuilder("http://www.city-link.co.uk/consignments/tracking/"), "/");
	}

	@Override
	public void onResponse(final String pHtml, final Delivery pDelivery, final int pDetailsId, final ParseCallback<?, ?, ?> pCallback) {
		final HtmlScanner scan = new HtmlScanner(pHtml);
		final ArrayList<Status> statuses = new ArrayList<>();
		while (scan.hasMore) {
			final String date = scan.findBetween("<div class=\"col-sm-3\">", "</div>", "");
			final String text = TextUtils.clean(scan.findBetween("<div class=\"col-sm-5\">", "</div>"));
			// The date text starts with the time, then a weekday abbreviation and a short
			// day/month/year date, e.g. 14:20 Mon 3/5/24.
			final Date d = DateParser.parse("HH:mm EEE d/M/yy", date);
			// A leading "item:" is removed and the rest trimmed, so "item: Delivered" becomes
			// "Delivered"; other text is kept as it is.
			statuses.add(StatusFactory.create(pDelivery.getId(), d, (StringUtils.startsWith(text, "item:") ? StringUtils.removeStart(text, "item:").trim() : text), null,
					pDetailsId));
		}
		addStatuses(statuses, true, false, true);
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		if (pUrl.contains("city-link.co.uk")) {
			// The checks run in order parcel_ref_num, item, then the tracking/ path, and the first
			// match sets the id.
			if (pUrl.contains("parcel_ref_num=")) {
				pDelivery.set(Delivery.TRACKING_ID, extractUrlParam(pUrl, "parcel_ref_num", false));
			} else if (pUrl.contains("item=")) {
				pDelivery.set(Delivery.TRACKING_ID, extractUrlParam(pUrl, "item", false));
			} else if (pUrl.contains("tracking/")) {
				pDelivery.set(Delivery.TRACKING_ID, extractDecoded(pUrl, "tracking/", "/", false));
			}
		}
	}

	@Override
	public int getTextColorId() {
		return R.color.providerCityLinkTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerCityLinkBackgroundColor;
	}

}
