package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import oc.TrackingNumbers;

import pe.StringUtils;

import rc.TextUtils;

import vc.DateStringBuilder;

import xd.HttpRequest;
import xd.RequestContext;

import yc.ParseCallback;

import z1.HtmlScanner;

public class PostMX extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostMX;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostMX;
	}

	@Override
	public int getAltId() {
		return R.string.ShortPostMX;
	}

	@Override
	public int getShortNameId() {
		return R.color.providerPostMxBackgroundColor;
	}

	@Override
	public int getDescriptionId() {
		return android.R.color.white;
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

	@Override
	public String fetchBody(final String url, final HttpRequest request, final String link, final String oldUrl,
	                        final boolean bypassCache, final HashMap<String, String> previousHeaders,
	                        final RequestContext context, final Delivery delivery, final int extraType,
	                        final ParseCallback<?, ?, ?> callback) {
		// The hidden form fields are loaded once and reused while the cache is valid
		String formData;
		// Later requests reuse the scraped hidden fields until the cache expires, so only the
		// first request costs an extra round trip.
		if (!hasValidCache()) {
			String response = super.fetchBody(url, request, link, oldUrl, bypassCache, previousHeaders, context, delivery, extraType, callback);
			// An empty first page or a missing form ends the lookup with an empty body, and
			// nothing is cached in that case.
			if (StringUtils.isEmpty(response)) {
				return "";
			}
			formData = buildFormQuery(new HtmlScanner(response), "<form", "<input type=\"hidden\"", "/>", true, false, "</form>");
			if (StringUtils.isEmpty(formData)) {
				return "";
			}
			cachedData = formData;
			cachedDataTime = System.currentTimeMillis();
		} else {
			formData = cachedData;
		}
		// The search needs a year; it defaults to the current year and is replaced by the year of
		// the delivery's date when one exists.
		final Calendar cal = new GregorianCalendar();
		String year = "" + cal.get(Calendar.YEAR);
		final Date date = TrackingNumbers.getDate(delivery, extraType);
		if (date != null) {
			cal.setTime(date);
			year = "" + cal.get(Calendar.YEAR);
		}
		// The first body fields name the postback target, and the scraped hidden fields are
		// appended right after them.
		final StringBuilder body = new StringBuilder("__EVENTTARGET=Busqueda&__EVENTARGUMENT=&");
		body.append(formData);
		body.append("&Guia=").append(TrackingNumbers.getTrackingId(delivery, extraType, true, false));
		body.append("&Periodo=").append(year);
		return super.fetchBody(url, HttpRequest.create(body.toString(), HttpDefaults.FORM_URLENCODED), link, oldUrl, bypassCache, previousHeaders, context, delivery, extraType, callback);
	}

	@Override
	public String getUrl(final Delivery delivery, final int extraType, final String lastUrl) {
		return "https://www.correosdemexico.gob.mx/SSLServicios/SeguimientoEnvio/Seguimiento.aspx";
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int extraType, final ParseCallback<?, ?, ?> callback) {
		// Breaking lines between adjacent tags keeps each cell separate for the scanner.
		final HtmlScanner scanner = new HtmlScanner(response.replace("><t", ">\n<t"));
		scanner.seek("\"GDDatos\"");
		// The first row after the "GDDatos" marker is the header, so parsing starts at the row
		// after it.
		scanner.seek("</tr>", "</table>");

		while (scanner.found) {
			final String date = TextUtils.stripTags(scanner.getBetween("15px;\">", "</td>", "</table>"), true);
			String time = TextUtils.stripTags(scanner.getBetween("10px;\">", "</td>", "</table>"), true);
			final String status = TextUtils.stripTags(scanner.getBetween("250px;\">", "</td>", "</table>"), true);
			final String checkpoint = TextUtils.cleanHtml(scanner.getBetween("320px;\">", "</td>"));
			// A row without a time is stored at midnight, so the "d/M/y H:m" pattern still
			// matches.
			if (StringUtils.isEmpty(time)) {
				time = "00:00";
			}
			addStatusParams(DateStringBuilder.parse(date, " ", time, "d/M/y H:m"), checkpoint, status, delivery.getId(), extraType, false, true);
			scanner.seek("<tr", "</table>");
		}
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// Only the post office's own links with a txtNGuia parameter give a tracking id.
		if (url.contains("correosdemexico.gob.mx") && url.contains("txtNGuia=")) {
			final String id = buildParamString(url, "txtNGuia", false);
			delivery.setValue(Delivery.TRACKING_ID, id);
		}
	}

}
