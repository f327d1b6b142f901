/*
 * Tracks Correos de México parcels by posting the tracking form on its web page. fetchBody first
 * loads the page and pulls out the hidden inputs of its form. It keeps them in the inherited
 * responseBody and responseTime fields and reuses them while isCacheValid holds. It then posts
 * them back with the tracking ID and a year. onResponse turns each row of the result table into a
 * status, and onUrlDetected takes the tracking ID from a pasted tracking link.
 */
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

import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;

import helpers.TextUtils;

import builders.DateStringBuilder;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

import parsing.HtmlScanner;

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
	public int getBackgroundColorId() {
		return R.color.providerPostMxBackgroundColor;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

	@Override
	public String fetchBody(final String url, final RequestBody request, final String link, final String oldUrl,
	                        final boolean bypassCache, final HashMap<String, String> previousHeaders,
	                        final CookieJar context, final Delivery delivery, final int extraType,
	                        final ParseCallback<?, ?, ?> callback) {
		// The hidden form fields are loaded once and reused while the cache is valid
		String formData;
		// Only a stale cache costs an extra request: the form page is fetched with the caller's
		// own request and arguments.
		if (!isCacheValid()) {
			String response = super.fetchBody(url, request, link, oldUrl, bypassCache, previousHeaders, context, delivery, extraType, callback);
			// If the page or its hidden fields come back empty, the method returns "" and no form
			// is posted.
			if (StringUtils.isEmpty(response)) {
				return "";
			}
			// The hidden inputs between "<form" and "</form>" become the middle of the post body.
			// They are joined with "&" on both sides, so the result must be in key=value form.
			formData = buildFormQuery(new HtmlScanner(response), "<form", "<input type=\"hidden\"", "/>", true, false, "</form>");
			if (StringUtils.isEmpty(formData)) {
				return "";
			}
			// Storing the fields together with a timestamp lets later calls skip the page fetch.
			responseBody = formData;
			responseTime = System.currentTimeMillis();
		} else {
			formData = responseBody;
		}
		// The year starts as the current year and is replaced by the year of the delivery's stored
		// date, if there is one. So a parcel dated in the previous year is searched under that
		// year.
		final Calendar cal = new GregorianCalendar();
		String year = "" + cal.get(Calendar.YEAR);
		final Date date = TrackingNumbers.getDate(delivery, extraType);
		if (date != null) {
			cal.setTime(date);
			year = "" + cal.get(Calendar.YEAR);
		}
		// These fixed fields go before the hidden ones and make the posted form run its search.
		final StringBuilder body = new StringBuilder("__EVENTTARGET=Busqueda&__EVENTARGUMENT=&");
		body.append(formData);
		body.append("&Guia=").append(TrackingNumbers.getTrackingId(delivery, extraType, true, false));
		body.append("&Periodo=").append(year);
		// The second call sends the assembled form as a form-encoded body to the same URL and
		// returns its page to the caller.
		return super.fetchBody(url, RequestBody.create(body.toString(), HttpDefaults.FORM), link, oldUrl, bypassCache, previousHeaders, context, delivery, extraType, callback);
	}

	@Override
	public String getUrl(final Delivery delivery, final int extraType, final String lastUrl) {
		return "https://www.correosdemexico.gob.mx/SSLServicios/SeguimientoEnvio/Seguimiento.aspx";
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int extraType, final ParseCallback<?, ?, ?> callback) {
		// Inserting a newline before each tag that starts with "<t" splits adjacent tags such as
		// "</td><td" apart before scanning.
		final HtmlScanner scanner = new HtmlScanner(response.replace("><t", ">\n<t"));
		// The rows start after the "GDDatos" marker, and the first "</tr>" after it closes the
		// header row.
		scanner.skipTo("\"GDDatos\"");
		scanner.skipTo("</tr>", "</table>");

		while (scanner.hasMore) {
			// Each cell is found by the end of its inline width style, such as "15px;\">" for the
			// date.
			final String date = TextUtils.stripHtml(scanner.findBetween("15px;\">", "</td>", "</table>"), true);
			String time = TextUtils.stripHtml(scanner.findBetween("10px;\">", "</td>", "</table>"), true);
			final String status = TextUtils.stripHtml(scanner.findBetween("250px;\">", "</td>", "</table>"), true);
			final String checkpoint = TextUtils.clean(scanner.findBetween("320px;\">", "</td>"));
			// A row without a time gets "00:00", so the date still fits the "d/M/y H:m" pattern.
			if (StringUtils.isEmpty(time)) {
				time = "00:00";
			}
			addStatusParams(DateStringBuilder.build(date, " ", time, "d/M/y H:m"), checkpoint, status, delivery.getId(), extraType, false, true);
			// Moving to the next "<tr" keeps the loop on one row per pass until the scanner runs
			// out.
			scanner.skipTo("<tr", "</table>");
		}
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// Only links to this site that carry a txtNGuia parameter set the tracking ID; any other
		// link is ignored.
		if (url.contains("correosdemexico.gob.mx") && url.contains("txtNGuia=")) {
			final String id = extractUrlParam(url, "txtNGuia", false);
			delivery.set(Delivery.TRACKING_ID, id);
		}
	}

}
