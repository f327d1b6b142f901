/*
 * Turns a Shipito tracking page into status entries. getUrl appends the tracking number to the
 * query URL. onResponse walks the page one date group at a time, pairing each date row with the
 * time, status and location rows beneath it, and passes the whole list to addStatuses once.
 * onUrlDetected reads the tracking number back out of a pasted tracking URL.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.DateStringBuilder;
import builders.StatusAdder;
import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Shipito extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	/**
	 * Either marker ends the rows belonging to one date: the next date row or the end of the
	 * table.
	 */
	public static final String[] stopTags = {"\"date\"", "</table>"};

	@Override
	public int getId() {
		return R.string.Shipito;
	}

	@Override
	public int getAltId() {
		return R.string.ShortShipito;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerShipitoBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aItemUrl) {
		return TrackingUrlBuilder.build(aDelivery, aIndex, true, false, new StringBuilder("http://tracking.shipito.com/?tracking%5B0%5D%5Bcode%5D="));
	}

	@Override
	public void onResponse(final String aResponse, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aParseCallback) {
		final ArrayList<Status> parseResults = new ArrayList<>();

		// Whitespace just inside each td cell is removed so findBetween returns trimmed cell text.
		HtmlScanner scanner = new HtmlScanner(aResponse.replaceAll("<td>[\\s]+", "<td>").replaceAll("[\\s]+</td>", "</td>"));
		parses:
		for (int i = 1; ; i++) {
			scanner.skipTo("table-detail\"");
			String date = "";
			// each pass starts over and walks down to the i-th date row
			for (int j = 0; j < i; j++) {
				scanner.skipTo("<tr class=\"date\">");
				date = scanner.findBetween("<td>", "</td>", "</tr>");
			}
			// The loop ends on the first pass that cannot reach its date row; with three date
			// groups, the fourth pass runs out of input and hasMore turns false.
			if (!scanner.hasMore)
				break parses;

			// A header of the form "A - B" keeps only A, so the date pattern below can match.
			if (StringUtils.contains(date, " - "))
				date = StringUtils.substringBefore(date, " - ");
			// A group whose header does not parse as MM/dd/yyyy adds no rows, but the reset below
			// still runs so the next pass can go on.
			if (DateParser.parse("MM/dd/yyyy", date) != null) {
				scanner.skipTo("<tr", stopTags);
				while (scanner.hasMore) {
					final String time = scanner.findBetween("<td>", "</td>", stopTags);
					final String status = TextUtils.clean(scanner.findBetween("<td>", "</td>", stopTags));
					final String location = TextUtils.clean(scanner.findBetween("<td>", "</td>", stopTags));
					// A row with an empty time gets midnight, written to fit the hh:mm a part of
					// the pattern.
					StatusAdder.add(aDelivery, DateStringBuilder.build(date, " ", StringUtils.isEmpty(time) ? "12:00 AM" : time, "MM/dd/yyyy hh:mm a"), status, location, aIndex, parseResults);

					scanner.skipTo("<tr", stopTags);
				}
			}

			// The next pass has to start from the top again, because it counts date rows from the
			// beginning.
			scanner.reset();
		}

		addStatuses(parseResults, true, false, true);
	}

	@Override
	public void onUrlDetected(final Delivery aDelivery, final String aUrl) {
		if (aUrl.contains("tracking.shipito.com")) {
			// The bracket in the query key may arrive escaped or raw, and each branch passes the
			// key in the form that was found.
			if (aUrl.contains("code%5D=")) {
				String trackingId = extractUrlParam(aUrl, "code%5D", false);
				aDelivery.set(Delivery.TRACKING_ID, trackingId);
			}
			else if (aUrl.contains("code]=")) {
				String trackingId = extractUrlParam(aUrl, "code]", false);
				aDelivery.set(Delivery.TRACKING_ID, trackingId);
			}
		}
	}
}
