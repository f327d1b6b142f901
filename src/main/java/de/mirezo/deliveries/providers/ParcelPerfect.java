package de.mirezo.deliveries.providers;

import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import oc.TrackingNumbers;

import rc.TextUtils;

import vc.DateStringBuilder;

import z1.HtmlScanner;

import yc.ParseCallback;

public abstract class ParcelPerfect extends Provider {

	/**
	 * Each subclass supplies the ppcust value placed in the tracking URL.
	 */
	public abstract String getCustomerId();

	@Override
	public String getUrl(final Delivery delivery, final int position, final String emailLanguage) {
		return String.format("http://tracking.parcelperfect.com/waybill.php?ppcust=%s&waybill=%s",
				getCustomerId(),
				TrackingNumbers.getTrackingNumber(delivery, position, true, false));
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position,
						   final ParseCallback<?, ?, ?> parseCallback) {
		// Each tag starting with "<t" is placed on its own line before scanning.
		final HtmlScanner scanner = new HtmlScanner(response.replace("<t", "\n<t"));
		scanner.seek("eventTable3");
		while (scanner.hasMore) {
			final String date = scanner.extractUntil("<td valign=top align=left class=std-text-nopadding>", "</td>", "<table");
			final String time = scanner.extractUntil("<td valign=top align=left class=std-text-nopadding>", "</td>", "<table");
			// Date and time cells are joined with a space and read as "d.M.y H:m:s".
			final Date dateParsed = DateStringBuilder.build(date, " ", time, "d.M.y H:m:s");
			final String text = TextUtils.stripHtml(scanner.extractUntil("<td valign=top align=left class=std-text-nopadding>", "</td>", "<table"));
			addStatusParams(dateParsed, text, null, delivery.getRowId(), position, false, true);
		}
		// Rewinds so the proof-of-delivery block can be found even if it comes before the event
		// table ends.
		scanner.reset();

		scanner.seekAny(new String[]{"POD Details", "POD Details"});
		final String PODDate = scanner.extractUntil("width=100>", "</td>", "<table");
		final String PODTime = scanner.extractUntil("width=100>", "</td>", "<table");
		final Date PODDateParsed = DateStringBuilder.build(PODDate, " ", PODTime, "d.M.y H:m:s");
		final String PODText = TextUtils.stripHtml(scanner.extractUntil("width=100>", "</td>", "<table"));
		final String PODLocation = TextUtils.stripHtml(scanner.extractUntil("width=100>", "</td>", "<table"));
		// A POD status is always added, even when the block is missing and its fields are empty.
		addStatusParams(PODDateParsed, "POD Details: " + TextUtils.joinWithParentheses(PODText, PODLocation, " (", ")"), null,
				delivery.getRowId(), position, false, true);
	}

}
