/*
 * Tracks Speedpost items with a two-step form post. fetchBody first loads the track-and-trace page
 * to read the form's form_id, keeps it in the inherited responseBody and responseTime fields while
 * isCacheValid holds, and then posts the tracking number together with that id. onResponse reads
 * date, location and two status cells from each log row. getSession returns a new PostItParser as
 * the cookie jar on each call.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import tracking.PostItParser;
import storage.StatusFactory;
import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

import parsing.HtmlScanner;

import de.mirezo.deliveries.network.HttpDefaults;

public class Speedpost extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getId() {
		return R.string.Speedpost;
	}

	@Override
	public int getAltId() {
		return R.string.ShortSpeedpost;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerSpeedpostTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerSpeedpostBackgroundColor;
	}

	@Override
	public CookieJar getSession() {
		return new PostItParser();
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aItemUrl) {
		return "https://www.speedpost.com.sg/index.php/track-and-trace";
	}

	@Override
	public void onResponse(final String aResponse, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aParseCallback) {
		ArrayList<Status> parseResults = new ArrayList<>();
		// Every tag is put on its own line before scanning.
		final HtmlScanner scanner = new HtmlScanner(aResponse.replaceAll(">[\\s]*<", ">\n<"));
		scanner.skipTo("\"table-logs\"");
		while (scanner.hasMore) {
			// The date cell is the one marked no-wrap and must match dd/MM/yyyy HH:mm.
			final Date date = DateParser.parse("dd/MM/yyyy HH:mm", TextUtils.clean(scanner.findBetween("no-wrap\">", "</td>", "</table>")));
			final String location = TextUtils.stripHtml(scanner.findBetween("<td>", "</td>", "</table>"), true);
			final String packageStatus = scanner.findBetween("<td>", "</td>", "</table>");
			final String timeStatus = StringUtils.normalizeSpace(scanner.findBetween("<td>", "</td>", "</table>"));
			// A "-" means there is no time status, so only the package status is kept. Otherwise
			// the result is "package (time)".
			String info = "-".equals(timeStatus) ? null : timeStatus;
			info = TextUtils.joinWrapped(packageStatus, info, " (", ")");
			parseResults.add(StatusFactory.create(aDelivery.getId(), date, info, location, aIndex));
			scanner.skipTo("<tr", "</table>");
		}

		addStatuses(parseResults, true, false, true);
	}

	@Override
	public String fetchBody(final String aUrl, final RequestBody aHttpRequest, final String aOptionalCookie, final String aOptionalUserAgent, final boolean aEncodeRequest, final HashMap<String, String> aOptionalRequestProperties, final CookieJar aSession, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aParseCallback) {
		String formId;
		if (!isCacheValid()) {
			// The prefetch is a plain load with no request body and no user agent, made only to
			// read the form.
			String prefetch = super.fetchBody(aUrl, null, aOptionalCookie, null, aEncodeRequest, aOptionalRequestProperties, aSession, aDelivery, aIndex, aParseCallback);
			if (StringUtils.isEmpty(prefetch))
				return "";
			final HtmlScanner scanner = new HtmlScanner(prefetch.replaceAll(">[\\s]*<", ">\n<"));
			scanner.skipTo("\"frontend-track-and-trace-form\"");
			// Hyphens in the form id become underscores.
			formId = StringUtils.replaceChars(scanner.findBetween("name=\"form_id\" value=\"", "\""), "-", "_");
			if (StringUtils.isEmpty(formId)) {
				// The fallback id is not cached, so the next call prefetches the page again.
				formId = "frontend_track_and_trace_form";
			}
			else {
				// Only an id actually read from the page is stored for later calls.
				responseTime = System.currentTimeMillis();
				responseBody = formId;
			}
		}
		else {
			formId = responseBody;
		}

		final StringBuilder body = new StringBuilder("tracking_nos=");
		body.append(TrackingNumbers.getTrackingId(aDelivery, aIndex, true, false));
		body.append("&form_id=").append(TextUtils.encode(formId));
		// The caller's aHttpRequest is not used, and this form body is sent in its place.
		return super.fetchBody(aUrl, RequestBody.create(body.toString(), HttpDefaults.FORM), aOptionalCookie, aOptionalUserAgent, aEncodeRequest, aOptionalRequestProperties, aSession, aDelivery, aIndex, aParseCallback);
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}
}
