/*
 * Serves as the base for carriers that share one tracking site and are told apart by a customer
 * id. Subclasses supply getCustomerId, which getUrl places in the query next to the tracking
 * number. onResponse scrapes the event table into statuses, then rescans from the start for a
 * proof-of-delivery block and adds one more status built from it.
 */
package de.mirezo.deliveries.providers;

import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import storage.TrackingNumbers;

import helpers.TextUtils;

import builders.DateStringBuilder;

import parsing.HtmlScanner;

import tasks.ParseCallback;

public abstract class ParcelPerfect extends Provider {

	/**
	 * Supplies the value placed in the ppcust query parameter of the tracking URL.
	 */
	public abstract String getCustomerId();

	@Override
	public String getUrl(final Delivery delivery, final int position, final String emailLanguage) {
		return String.format("http://tracking.parcelperfect.com/waybill.php?ppcust=%s&waybill=%s",
				getCustomerId(),
				TrackingNumbers.getTrackingId(delivery, position, true, false));
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position,
						   final ParseCallback<?, ?, ?> parseCallback) {
		final HtmlScanner scanner = new HtmlScanner(response.replace("<t", "\n<t"));
		scanner.skipTo("eventTable3");
		while (scanner.hasMore) {
			// Each event is three cells with the same class, read in order as date, time and text.
			// Date and time are joined with a space and parsed as d.M.y H:m:s, for example
			// "5.3.2021 14:30:00".
			final String date = scanner.findBetween("<td valign=top align=left class=std-text-nopadding>", "</td>", "<table");
			final String time = scanner.findBetween("<td valign=top align=left class=std-text-nopadding>", "</td>", "<table");
			final Date dateParsed = DateStringBuilder.build(date, " ", time, "d.M.y H:m:s");
			final String text = TextUtils.clean(scanner.findBetween("<td valign=top align=left class=std-text-nopadding>", "</td>", "<table"));
			addStatusParams(dateParsed, text, null, delivery.getId(), position, false, true);
		}
		// Rewinds the scanner so the POD search is not limited to the text after the event table.
		scanner.reset();

		scanner.skipToAll(new String[]{"POD Details", "POD Details"});
		final String PODDate = scanner.findBetween("width=100>", "</td>", "<table");
		final String PODTime = scanner.findBetween("width=100>", "</td>", "<table");
		final Date PODDateParsed = DateStringBuilder.build(PODDate, " ", PODTime, "d.M.y H:m:s");
		final String PODText = TextUtils.clean(scanner.findBetween("width=100>", "</td>", "<table"));
		final String PODLocation = TextUtils.clean(scanner.findBetween("width=100>", "</td>", "<table"));
		// This status is added unconditionally, using whatever the searches above returned. Its
		// text reads "POD Details: text (location)".
		addStatusParams(PODDateParsed, "POD Details: " + TextUtils.joinWrapped(PODText, PODLocation, " (", ")"), null,
				delivery.getId(), position, false, true);
	}

}
