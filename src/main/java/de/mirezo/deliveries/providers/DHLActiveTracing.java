/*
 * Opens a public DHL tracing page by GET and scrapes its history table, adding one status per row.
 * getUrl takes the page language from the device's default locale: "de" and "sv" are kept, and any
 * other language becomes "en". In onResponse, each row gives three "<td valign=\"top\">" cells in
 * order: details, location, then date. The time is read from the line that follows the date.
 * onUrlDetected prefers the "a" parameter and otherwise uses valueShipmentOrderField.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.DateStringBuilder;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import parsing.HtmlScanner;

import java.util.Date;
import java.util.Locale;

import tasks.ParseCallback;

import org.apache.commons.lang3.StringUtils;

import storage.TrackingNumbers;

import helpers.ResourceText;
import helpers.TextUtils;

public class DHLActiveTracing extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		final String suppliedLanguage = Locale.getDefault().getLanguage();
		final String finalLang = StringUtils.equalsAny(suppliedLanguage, "de", "sv") ? suppliedLanguage : "en";
		// The tracking id fills the shipment-order field and the chosen language fills the "l"
		// parameter.
		return String.format("https://activetracing.dhl.com/DatPublic/datSelection.do?search=consignmentId&at=cons_ordercode&valueShipmentOrderField=%s&focus=search2&searchConsignmentId=Suchen&l=%s", TrackingNumbers.getTrackingId(delivery, position, true, false), finalLang);
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		final HtmlScanner scanner = new HtmlScanner(response);
		// Skips everything before the history block so that earlier cells with the same marker are
		// not read.
		scanner.skipTo("<div id=\"history\"");

		while (scanner.hasMore) {
			final String details = TextUtils.clean(scanner.readAfter("<td valign=\"top\">", "</table>"));
			final String location = TextUtils.clean(scanner.readAfter("<td valign=\"top\">", "</table>"));

			// The date is not cleaned here because the next line, holding the time, is read
			// straight after it.
			final String date = scanner.readAfter("<td valign=\"top\">", "</table>");
			final String time = scanner.nextLine();
			// A line without ":" is not taken as a time. "00:00" is used instead, so "dd.MM.yyyy
			// HH:mm" still receives a full value.
			final String finalTime = time.contains(":") ? time : "00:00";

			final Date dateParsed = DateStringBuilder.build(date, " ", finalTime, "dd.MM.yyyy HH:mm");

			addStatusParams(dateParsed, details, location, delivery.getId(), position, false, true);

			// Moves to the next "<tr" within the table. The loop stops only when the scanner
			// reports no more input.
			scanner.skipTo("<tr", "</table>");
		}
	}

	@Override
	public int getId() {
		return R.string.DHLActiveTracing;
	}

	@Override
	public String getDescription() {
		return ResourceText.getString(R.string.ProviderNoteDHLActiveTracing);
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerDhlBackgroundColor;
	}

	@Override
	public int getAltId() {
		return R.string.ShortDHLActiveTracing;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerDhlTextColor;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if (url.contains("activetracing.dhl.com")) {
			// "a" is checked first, so a link that carries both parameters uses "a".
			if (url.contains("a=")) {
				final String trackingId = extractUrlParam(url, "a", false);
				delivery.set(Delivery.TRACKING_ID, trackingId);
			} else if (url.contains("valueShipmentOrderField=")) {
				final String trackingId = extractUrlParam(url, "valueShipmentOrderField", false);
				delivery.set(Delivery.TRACKING_ID, trackingId);
			}
		}
	}

}
