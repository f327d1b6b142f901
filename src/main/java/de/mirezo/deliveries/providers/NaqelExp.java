/*
 * Fetches a shipment history by POSTing the waybill number as a form and parses the returned HTML
 * tracking table. Rows are gathered into a list and handed over in one addStatuses call after the
 * table is read, rather than added one by one.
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

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import builders.TrackingUrlBuilder;

import de.mirezo.deliveries.network.HttpDefaults;

import parsing.HtmlScanner;

public class NaqelExp extends Provider {
	
	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();
	
	@Override
	public int getId() {
		return R.string.NaqelExp;
	}
	
	@Override
	public int getAltId() {
		return R.string.ShortNaqelExp;
	}
	
	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}
	
	@Override
	public int getBackgroundColorId() {
		return R.color.providerNaqelExpBackgroundColor;
	}
	
	@Override
	public boolean supportsHistory() {
		return false;
	}
	
	@Override
	public String getUrlDefault(final Delivery delivery, final int position) {
		return "https://www.naqelexpress.com";
	}
	
	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return "https://www.naqelexpress.com/Track/TrackShipment";
	}
	
	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int position, final String language) {
		// The waybill number goes between the fixed prefix and the suffix, giving
		// 'shipmentType=1&mobileOrReferenceNo=&wayBillNo=<number>&actionType=Track'.
		final String body = TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("shipmentType=1&mobileOrReferenceNo=&wayBillNo="), "&actionType=Track");
		return RequestBody.create(body, HttpDefaults.FORM);
	}
	
	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		final HtmlScanner scan = new HtmlScanner(response);
		scan.skipTo("tracking-details-table");
		// Moves past the first row's closing tag so that row is not read as a status.
		scan.skipTo("</tr>", "</table>");
		final ArrayList<Status> statuses = new ArrayList<>();
		while (scan.hasMore) {
			// The date cell is the one marked 'td-first'; its markup is stripped, and the text
			// must fit 'dd-MMM-yyyy h:mm a', a 12-hour clock with an AM/PM marker.
			final String date = TextUtils.stripHtml(scan.findBetween("td-first\">", "</td>", "</table>"), true);
			final String info = TextUtils.clean(scan.findBetween("<td>", "</td>", "</table>"));
			final Date dt = DateParser.parse("dd-MMM-yyyy h:mm a", date);
			statuses.add(StatusFactory.create(delivery.getId(), dt, info, null, position));
			scan.skipTo("<tr", "</table>");
		}
		addStatuses(statuses, true, false, true);
	}
	
}
