/*
 * Queries Seabourne by air waybill number and turns the result table into statuses. getUrl picks
 * the page language from the device locale. onResponse reads four cells per row and may set an
 * estimated date from an ETA note. onUrlDetected takes the waybill number from a visited URL.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;
import java.util.Locale;

import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;

import helpers.TextUtils;

import builders.DateStringBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class SeabourneExp extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.SeabourneExp;
	}

	@Override
	public int getAltId() {
		return R.string.ShortSeabourneExp;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerSeabourneExpTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		// The device's default locale decides the language, not the language argument. Only DE and
		// FR are kept and anything else becomes EN; for example, "es" becomes "ES" and then "EN".
		String lc = Locale.getDefault().getLanguage().toUpperCase();
		if (!StringUtils.equalsAny(lc, "DE", "FR")) {
			lc = "EN";
		}
		return String.format("http://www.seabourne-logistics.com/Webbookingnew/awbxref.asp?lang=%s&NrAwb=%s", lc, TrackingNumbers.getTrackingId(delivery, position, true, false));
	}


	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> progressHandler) {
		final HtmlScanner s = new HtmlScanner(response);
		s.skipTo("statussignature");
		while (s.hasMore) {
			// Cells are read in the order status, date, time, location, and "</table>" bounds each
			// search.
			final String status = s.findBetween("<td>", "</td>", "</table>");
			final String dateString = s.findBetween("<td>", "</td>", "</table>");
			final String timeString = s.findBetween("<td>", "</td>", "</table>");
			final String location = s.findBetween("<td>", "</td>", "</table>");

			// Date and time are joined by a space and parsed month first, as "M/d/yyyy HH:mm".
			final Date date = DateStringBuilder.build(dateString, " ", timeString, "M/d/yyyy HH:mm");

			String description = status + "\n" + location;

			// A location that starts with "ETA" holds an estimate. The text between "ETA " and the
			// next space is parsed day first, as "dd/MM/yyyy". Only a non-null result updates the
			// estimated date.
			if (location.startsWith("ETA")) {
				final RelativeDate relativeDate = parseRelativeDateUs("dd/MM/yyyy", TextUtils.between(location, "ETA ", " ", false));
				if (relativeDate != null) {
					TrackingNumbers.setEstimatedDate(delivery, position, relativeDate);
				}
			}

			// The location is already folded into the description after a newline, so no separate
			// location is stored.
			addStatusParams(date, description, null, delivery.getId(), position, false, true);
			s.skipTo("<tr>", "</table>");
		}
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if (url.contains("seabourne-logistics.com") && url.contains("NrAwb=")) {
			final String trackingId = extractUrlParam(url, "NrAwb", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}

}
