/*
 * Reads a tracking detail page, fetched by GET with a Referer header, and turns its status table
 * into statuses collected into one list. onResponse first normalizes cell markup so plain '<td>'
 * markers match, then reads four cells per row. onUrlDetected takes the tracking number from a
 * link's 'cn' parameter.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.HashMap;

import helpers.TextUtils;

import builders.DateStringBuilder;
import builders.StatusAdder;
import builders.HeaderMapBuilder;
import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

import org.apache.commons.lang3.StringUtils;

public class NationwideExp extends Provider {
	
	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();
	
	@Override
	public int getId() {
		return R.string.NationwideExp;
	}
	
	@Override
	public int getAltId() {
		return R.string.ShortNationwideExp;
	}
	
	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}
	
	@Override
	public int getBackgroundColorId() {
		return R.color.providerNationwideExpBackgroundColor;
	}
	
	@Override
	public boolean supportsHistory() {
		return false;
	}
	
	@Override
	public int getStringId() {
		return R.string.DisplayNationwideExp;
	}
	
	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("http://www.nationwide2u.com/v2/cgi-bin/trackdet.cfm?cn="));
	}
	
	@Override
	public HashMap<String, String> getHeaders(final String url, final Delivery delivery, final int position) {
		// Every request carries a Referer pointing at the carrier's tracking form page.
		return HeaderMapBuilder.build(1, "Referer", "http://www.nationwide2u.com/v2/cgi-bin/trackbe.cfm");
	}
	
	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		final ArrayList<Status> statuses = new ArrayList<>();
		// Cell openings built only from 'td' and the characters in the class, such as '<td
		// align="left">' plus trailing spaces, become '<td>', and whitespace before '</td>' is
		// removed, so values arrive unpadded.
		final HtmlScanner scan = new HtmlScanner(response.replaceAll("<td[ align=\"eft]*>[\\s]+", "<td>").replaceAll("[\\s]+</td>", "</td>"));
		scan.skipTo(">Status<");
		while (scan.hasMore) {
			final String date = scan.findBetween("<td>", "</td>", "</table>");
			String time = scan.findBetween("<td>", "</td>", "</table>");
			final String location = TextUtils.clean(scan.findBetween("<td>", "</td>", "</table>"));
			// An empty start marker means the description is read from the current position up to
			// the next '</td>'.
			final String info = TextUtils.clean(scan.findBetween("", "</td>", "</table>"));
			// A row without a time gets midnight so it still fits the 'dd MMM yyyy HH:mm' pattern.
			if (StringUtils.isBlank(time))
				time = "00:00";
			StatusAdder.add(delivery, DateStringBuilder.build(date, " ", time, "dd MMM yyyy HH:mm"), info, location, position, statuses);
			scan.skipTo("<tr", "</table>");
		}
		addStatuses(statuses, true, false, true);
	}
	
	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if (url.contains("nationwide2u.com") && url.contains("cn=")) {
			final String tn = extractUrlParam(url, "cn", false);
			delivery.set(Delivery.TRACKING_ID, tn);
		}
	}
	
}
