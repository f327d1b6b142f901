/*
 * Reads shipment history from Packeta tracking pages. getUrl builds the page address for the
 * tracking id, and onResponse scans the HTML history table row by row into dated statuses.
 * onUrlDetected pulls a tracking id out of a Packeta link.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import helpers.DateParser;
import helpers.TextUtils;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import parsing.HtmlScanner;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import tasks.ParseCallback;

import builders.TrackingUrlBuilder;

public class Zasilkovna extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.Zasilkovna;
	}

	@Override
	public int getAltId() {
		return R.string.ShortZasilkovna;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerZasilkovnaBackgroundColor;
	}

	@Override
	public int getStringId() { return R.string.DisplayZasilkovna; }

	@Override
	public int getTextColorId() { return android.R.color.white; }

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		final String locale = Locale.getDefault().getLanguage();
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("https://tracking.packeta.com/").append(StringUtils.equalsAny(locale, "cs", "de", "hu", "pl", "ro") ? locale : "en").append("/?id="));
	}

	@Override
	public void onResponse(final String url, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		// A newline is put before every tag starting with <t, such as <tr>, <th> and <td>.
		final HtmlScanner scanner = new HtmlScanner(url.replace("<t", "\n<t"));
		scanner.skipTo("<table class=\"table\">");
		while (scanner.hasMore) {
			String statusDate = TextUtils.stripHtml(scanner.findBetween("<th>", "</th>", "</table>"), true);
			String status = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));
			// The header-cell text is tried as year-month-day hour:minute first, then as day.
			// month. year hour:minute.
			Date date = DateParser.parse("y-M-d H:m", statusDate);
			if (date == null) {
				date = DateParser.parse("d. M. y H:m", statusDate);
			}
			addStatusParams(date, status, null, delivery.getId(), position, false, true);
			// Moves to the next row; the </table> bound stops the scan at the table's end, which
			// ends the loop.
			scanner.skipTo("<tr", "</table>");
		}
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String deliveryUrl) {
		if (!deliveryUrl.contains("tracking.packeta.com")) {
			return;
		}

		// When a link carries several parameters, det wins over barcode, which wins over id; a
		// Packeta link with none leaves the tracking id unchanged.
		if (deliveryUrl.contains("det=")) {
			final String value = extractUrlParam(deliveryUrl, "det", false);
			delivery.set(Delivery.TRACKING_ID, value);
		} else if (deliveryUrl.contains("barcode=")) {
			final String value = extractUrlParam(deliveryUrl, "barcode", false);
			delivery.set(Delivery.TRACKING_ID, value);
		} else if (deliveryUrl.contains("id=")) {
			final String value = extractUrlParam(deliveryUrl, "id", false);
			delivery.set(Delivery.TRACKING_ID, value);
		}
	}
}
