/*
 * Scrapes the Cargo International tracking page, whose URL ends with the tracking number.
 * onResponse skips to the first table after the "tracking" marker and turns each row's date cell,
 * time cell and status cell into one status. onUrlDetected reads the number back out of the path
 * segment after tracking/.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.DateStringBuilder;
import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import parsing.HtmlScanner;

import org.apache.commons.lang3.StringUtils;

import helpers.TextUtils;

public class CargoIntl extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.CargoIntl;
	}

	@Override
	public int getAltId() {
		return R.string.ShortCargoIntl;
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pDetailsId, final String pLanguage) {
		return TrackingUrlBuilder.build(pDelivery, pDetailsId, true, false,
				new StringBuilder("https://www.cargointernational.de/sendungsverfolgung/tracking/"));
	}

	@Override
	public void onResponse(final String pHtml, final Delivery pDelivery, final int pDetailsId, final ParseCallback<?, ?, ?> pCallback) {
		final HtmlScanner scan = new HtmlScanner(pHtml);
		scan.skipToAll(new String[]{"\"tracking\"", "<table>"});
		// Skipping past the first row end drops the header row, so the loop starts on the first
		// data row.
		scan.skipTo("</tr>", "</table>");
		while (scan.hasMore) {
			// Each cell search is bounded by </table>, so a row missing a cell does not read into
			// content after the table.
			final String date = TextUtils.stripHtml(scan.findBetween("100px;\">", "</td>", "</table>"), true);
			String time = TextUtils.stripHtml(scan.findBetween("97px;\">", "</td>", "</table>"), true);
			final String status = TextUtils.clean(scan.findBetween("0\">", "</td>", "</table>"));
			// A row without a time gets midnight, so the joined text still fits the d.M.y H:m
			// pattern, e.g. 3.5.24 00:00.
			if (StringUtils.isEmpty(time)) {
				time = "00:00";
			}
			addStatusParams(DateStringBuilder.build(date, " ", time, "d.M.y H:m"), status, null, pDelivery.getId(), pDetailsId, false, true);
			// The next row start is also searched only up to the table end, and this is what ends
			// the loop after the last row.
			scan.skipTo("<tr", "</table>");
		}
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		if (pUrl.contains("cargointernational.de") && pUrl.contains("tracking/")) {
			pDelivery.set(Delivery.TRACKING_ID, extractDecoded(pUrl, "tracking/", "/", false));
		}
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerCargoIntlBackgroundColor;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}
}
