package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import oc.TrackingNumbers;

import rc.DateParser;
import rc.TextUtils;

import yc.ParseCallback;

import z1.HtmlScanner;

/**
 * Parses Pakistan Post's HTML tracking page, reading the routing table row by row.
 */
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
	public int getDescriptionId() {
		return R.color.providerPostPkTextColor;
	}

	@Override
	public int getShortNameId() {
		return R.color.providerPostPkBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aAdditional) {
		return "http://ep.gov.pk/track/eptrackdirect.aspx?id=" + TrackingNumbers.getTrackingNumber(aDelivery, aIndex, true, false);
	}

	@Override
	public void onResponse(final String aResult, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aCallback) {
		// A newline is inserted before each tag that starts with "t" so each row and cell begins
		// on its own line for the scanner.
		final HtmlScanner doc = new HtmlScanner(aResult.replace("><t", ">\n<t"));
		doc.seek("gvIntTrackRouting");
		while (doc.found) {
			// The cells are found by their width attribute text; the date, location and status are
			// read in that order.
			final String date = doc.extract("183\">", "</td>", "</table>");
			final String destination = TextUtils.cleanHtml(doc.extract("252\">", "</td>", "</table>"));
			final String status = TextUtils.cleanHtml(doc.extract("45%\">", "</td>", "</table>"));
			Date statusTime = DateParser.parse("dd/MM/yyyy HH:mm", date);
			addStatusParams(statusTime, status, destination, aDelivery.getDeliveryId(), aIndex, false, true);

			// Moves to the next row and stops when the table ends.
			doc.seekWithin("<tr", "</table>");
		}
	}

}
