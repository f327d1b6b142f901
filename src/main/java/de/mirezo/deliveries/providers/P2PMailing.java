/*
 * Scrapes the shipment history table of a tracking page, where each row holds a date, facility,
 * city and status cell and becomes one status. All rows are collected first and then added in a
 * single addStatuses call at the end. onUrlDetected takes the tracking number from the
 * MyTrakPakNumber parameter in either of two spellings.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;

import storage.StatusFactory;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class P2PMailing extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId() {
		return R.string.DisplayP2PMailing;
	}

	@Override
	public String getUrl(final Delivery delivery, final int type, final String id) {
		return TrackingUrlBuilder.build(delivery, type, true, false, new StringBuilder("https://www.trackmytrakpak.com/?MyTrakPakNumber="));
	}

	@Override
	public void onResponse(final String v, final Delivery delivery, final int type, final ParseCallback<?, ?, ?> callback) {
		final HtmlScanner scanner = new HtmlScanner(v);
		String date;
		String facility;
		String city;
		String status;

		final ArrayList<Status> allStatuses = new ArrayList<>();
		// Reading starts after the Shipment History heading, and rows are read until hasMore turns
		// false.
		scanner.skipTo("<h4>Shipment History</h4>");

		while (scanner.hasMore) {
			// The four reads take successive cells, so their order fixes which column feeds which
			// value.
			date = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));
			facility = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));
			city = scanner.findBetween("<td>", "</td>", "</table>");
			status = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));

			final Date d = DateParser.parse("dd/MM/yyyy HH:mm", date);

			// A trailing dash is cut and the rest trimmed, so "Hub -" becomes "Hub".
			if (facility.endsWith("-")) {
				facility = StringUtils.trim(StringUtils.removeEnd(facility, "-"));
			}

			// The status cell is the status text and the facility its location.
			allStatuses.add(StatusFactory.create(delivery.getId(), d, status, facility, type));

			scanner.skipTo("<tr", "</table>");
		}

		// This call also runs when no rows were found, with an empty list.
		addStatuses(allStatuses, true, false, true);
	}

	@Override
	public int getId() {
		return R.string.P2PMailing;
	}

	@Override
	public int getAltId() {
		return R.string.ShortP2PMailing;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerP2PMailingTextColor;
	}

	@Override
	public void onUrlDetected(Delivery d, String u) {
		if(u.contains("trackmytrakpak.com")) {
			// Both spellings are checked because contains is case-sensitive, and the mixed-case
			// form wins if both are present.
			if(u.contains("MyTrakPakNumber=")) {
				d.set(Delivery.TRACKING_ID, extractUrlParam(u, "MyTrakPakNumber", false));
			} else if(u.contains("mytrakpaknumber=")) {
				d.set(Delivery.TRACKING_ID, extractUrlParam(u, "mytrakpaknumber", false));
			}
		}
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerP2PMailingBackgroundColor;
	}
}
