/*
 * Tracks shipments by fetching an HTML page for the tracking number and scanning its routing table
 * row by row with HtmlScanner. Each row gives a date, a place and a status text, found by fixed
 * cell markers.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import storage.TrackingNumbers;

import helpers.DateParser;
import helpers.TextUtils;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class PostPK extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostPK;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostPK;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerPostPkTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPostPkBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aAdditional) {
		return "http://ep.gov.pk/track/eptrackdirect.aspx?id=" + TrackingNumbers.getTrackingId(aDelivery, aIndex, true, false);
	}

	@Override
	public void onResponse(final String aResult, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aCallback) {
		// A newline is inserted before every tag starting with t that directly follows a closing
		// bracket, which puts rows and cells on separate lines for the scanner.
		final HtmlScanner doc = new HtmlScanner(aResult.replace("><t", ">\n<t"));
		doc.skipTo("gvIntTrackRouting");
		while (doc.hasMore) {
			// Each search is bounded by </table>, so reading does not run past the routing table.
			final String date = doc.findBetween("183\">", "</td>", "</table>");
			final String destination = TextUtils.clean(doc.findBetween("252\">", "</td>", "</table>"));
			final String status = TextUtils.clean(doc.findBetween("45%\">", "</td>", "</table>"));
			Date statusTime = DateParser.parse("dd/MM/yyyy HH:mm", date);
			addStatusParams(statusTime, status, destination, aDelivery.getId(), aIndex, false, true);

			// Moves to the next row; the loop ends only when hasMore turns false.
			doc.skipTo("<tr", "</table>");
		}
	}

}
