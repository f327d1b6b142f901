/*
 * Tracks shipments by fetching the carrier's HTML tracking page with a GET request and turning
 * each row of its result table into a status. getUrl supplies the address, onResponse walks the
 * table, and onUrlDetected takes a tracking number from a pasted link so later lookups can use it.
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

public class MetrowideCE extends Provider {
	
	/**
	 * Android's Parcelable contract needs this static creator to rebuild the provider from a
	 * Parcel; it reuses the base class creator.
	 */
	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();
	
	@Override
	public int getId() {
		return R.string.MetrowideCE;
	}
	
	@Override
	public int getStringId() {
		return R.string.DisplayMetrowideCE;
	}
	
	@Override
	public int getAltId() {
		return R.string.ShortMetrowideCE;
	}
	
	@Override
	public int getTextColorId() {
		return R.color.providerMetrowideCETextColor;
	}
	
	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}
	
	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("http://metrowidecourier.com/track/track.php?tracker="));
	}
	
	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		// Puts a line break between every pair of adjacent tags before scanning; the markers below
		// are matched against this reshaped text.
		final HtmlScanner scan = new HtmlScanner(response.replace("><", ">\n<"));
		scan.skipToAll(new String[]{"<div id=\"post\"", "<table class='imagetable'>"});
		while (scan.hasMore) {
			// The first cell holds only a date, parsed with 'yyyy-MM-dd', so these statuses carry
			// no time of day; the second cell is the description.
			final String date = scan.findBetween("<td>", "</td>", "</table>");
			final String info = TextUtils.clean(scan.findBetween("<td>", "</td>", "</table>"));
			addStatusParams(DateParser.parse("yyyy-MM-dd", date), info, null, delivery.getId(), position, false, true);
			scan.skipTo("<tr", "</table>");
		}
	}
	
	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// Only links on the carrier's host that carry a 'tracker' parameter are used; any other
		// URL leaves the delivery unchanged.
		if (url.contains("metrowidecourier.com") && url.contains("tracker=")) {
			final String tn = extractUrlParam(url, "tracker", false);
			delivery.set(Delivery.TRACKING_ID, tn);
		}
	}
	
}
