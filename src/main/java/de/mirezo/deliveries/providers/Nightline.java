/*
 * Fetches a tracking details page by GET and adds one status per table row as it is read.
 * onResponse trims whitespace inside cells first, then reads five cells per row inside the
 * tracking fieldset. onUrlDetected accepts either the singular or the plural tracking parameter
 * from a link on the carrier's host.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Nightline extends Provider {
	
	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();
	
	@Override
	public int getId() {
		return R.string.Nightline;
	}
	
	@Override
	public int getAltId() {
		return R.string.ShortNightline;
	}
	
	@Override
	public int getTextColorId() {
		return R.color.providerNightlineTextColor;
	}
	
	@Override
	public int getBackgroundColorId() {
		return R.color.providerNightlineBackgroundColor;
	}
	
	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("https://www.nightline-delivers.com/SmartShip.Online/Tracking/Actions/TrackingDetails?trackingNumber="));
	}
	
	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		// Removes whitespace right after '<td>' and right before '</td>' so cell markers match
		// exactly and values arrive unpadded.
		final HtmlScanner scan = new HtmlScanner(response.replaceAll("<td>[\\s]+", "<td>").replaceAll("[\\s]+</td>", "</td>"));
		scan.skipToAll(new String[]{"<legend>Tracking</legend>", "<tr>"});
		while (scan.hasMore) {
			// first column is skipped
			scan.findBetween("<td>", "</td>", "</fieldset>");
			final String status = TextUtils.clean(scan.findBetween("<td>", "</td>", "</fieldset>"));
			final String location = TextUtils.clean(scan.findBetween("<td>", "</td>", "</fieldset>"));
			final String date = TextUtils.clean(scan.findBetween("<td>", "</td>", "</fieldset>"));
			final String comment = TextUtils.clean(scan.findBetween("<td>", "</td>", "</fieldset>"));
			// The cells after the skipped one are status, location, a 'dd/MM/yyyy HH:mm:ss'
			// timestamp and a comment; the comment is wrapped in parentheses after the status.
			addStatusParams(DateParser.parse("dd/MM/yyyy HH:mm:ss", date), TextUtils.joinWrapped(status, comment, " (", ")"), location, delivery.getId(), position, false, true);
			// '</fieldset>' is passed as the limit for each lookup, keeping reads inside the
			// tracking block.
			scan.skipTo("<tr", "</fieldset>");
		}
	}
	
	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if (url.contains("nightline-delivers.com")) {
			if (url.contains("trackingNumber=")) {
				final String tn = extractUrlParam(url, "trackingNumber", false);
				delivery.set(Delivery.TRACKING_ID, tn);
			} else if (url.contains("trackingNumbers=")) {
				final String tn = extractUrlParam(url, "trackingNumbers", false);
				delivery.set(Delivery.TRACKING_ID, tn);
			}
		}
	}
	
}
