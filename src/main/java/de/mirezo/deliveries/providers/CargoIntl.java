package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.DateStringBuilder;
import builders.TrackingUrlBuilder;

import callbacks.ParseCallback;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import html.HtmlScanner;

import strings.StringTools;

import text.TextUtils;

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
				android.support.v4.media.a_2.a("https://www.cargointernational.de/sendungsverfolgung/tracking/"));
	}

	@Override
	public void onResponse(final String pHtml, final Delivery pDelivery, final int pDetailsId, final ParseCallback<?, ?, ?> pCallback) {
		final HtmlScanner scan = new HtmlScanner(pHtml);
		// Skips to the tracking block and then past its header row, so the first extract reads the
		// first data row.
		scan.advanceToAny(new String[]{"\"tracking\"", "<table>"});
		scan.advanceTo("</tr>", "</table>");
		// Each pass reads one row's date, time and status cell; every extract stops at "</table>"
		// so the loop cannot run into later markup.
		while (scan.hasMore) {
			final String date = TextUtils.normalize(scan.extract("100px;\">", "</td>", "</table>"), true);
			String time = TextUtils.normalize(scan.extract("97px;\">", "</td>", "</table>"), true);
			final String status = TextUtils.stripTags(scan.extract("0\">", "</td>", "</table>"));
			// Rows without a time get midnight so the combined "d.M.y H:m" pattern still parses,
			// e.g. "3.5.21 00:00".
			if (StringTools.isEmpty(time)) {
				time = "00:00";
			}
			addStatusParams(DateStringBuilder.build(date, " ", time, "d.M.y H:m"), status, null, pDelivery.getId(), pDetailsId, false, true);
			scan.advanceTo("<tr", "</table>");
		}
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		if (pUrl.contains("cargointernational.de") && pUrl.contains("tracking/")) {
			pDelivery.set(Delivery.TRACKING_ID, joinParams(pUrl, "tracking/", "/", false));
		}
	}

	@Override
	public int getShortNameId() {
		return R.color.providerCargoIntlBackgroundColor;
	}

	@Override
	public int getDescriptionId() {
		return android.R.color.white;
	}
}
