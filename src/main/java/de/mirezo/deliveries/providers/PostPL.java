/*
 * Tracks shipments through a session-based form endpoint. fetchBody first loads the start page to
 * read a session value, then posts the session, number and language. When the reply lacks the
 * result table, it repeats the post with arch=true, using a session from that reply when one is
 * present. onResponse scans the returned HTML for event rows, and onUrlDetected and getUrlDefault
 * map between the number and the numer parameter of the public page.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class PostPL extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostPL;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostPL;
	}

	@Override
	public int getAltId() {
		return R.string.ShortPostPL;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPostPlBackgroundColor;
	}

	/**
	 * Returns pl only when the device language is Polish; any other becomes en.
	 */
	public final String getLanguageCode() {
		final String code = Locale.getDefault().getLanguage();
		return "pl".equals(code) ? code : "en";
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aAdditional) {
		return "https://emonitoring.poczta-polska.pl/wssClient.php";
	}

	@Override
	public String fetchBody(final String aUrl, RequestBody aUrlRequest, final String aFetchBodyReferrer, final String aAdditionalHeaders, final boolean aHistoryFetch, final HashMap<String, String> aHeaders, final CookieJar aRequestContext, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aCallback) {
		// The start page provides the session value needed for the search request
		final String referrerUrl = StringUtils.substringBeforeLast(aUrl, "/");
		// Fetched with no body and no extra headers; the same cookie jar is passed to every later
		// request.
		final String referrer = super.fetchBody(referrerUrl, null, aFetchBodyReferrer, null, aHistoryFetch, aHeaders, aRequestContext, aDelivery, aIndex, aCallback);
		// The session is the first single-quoted value after {s: in the start page; when the
		// marker is missing, substringAfter gives an empty string and substringBetween then gives
		// null.
		String session = StringUtils.substringAfter(referrer, "{s:");
		session = StringUtils.substringBetween(session, "'", "'");

		final StringBuilder urlRequest = new StringBuilder();
		urlRequest.append("s=").append(TextUtils.encode(session));
		urlRequest.append("&n=").append(TrackingNumbers.getTrackingId(aDelivery, aIndex, true, false));
		urlRequest.append("&l=").append(getLanguageCode());

		RequestBody urlRequest2 = RequestBody.create(urlRequest.toString(), HttpDefaults.FORM);

		final String response = super.fetchBody(aUrl, urlRequest2, aFetchBodyReferrer, aAdditionalHeaders, aHistoryFetch, aHeaders, aRequestContext, aDelivery, aIndex, aCallback);
		// A reply containing the result table is returned unchanged and no archive search is made.
		if (response.contains("<table id='sledzenie_td'>"))
			return response;

		// No result table: repeat the search in the archive
		String archivalSession = StringUtils.substringBetween(response, "{s:'", "'");
		// A session found in the first reply replaces the start page's one; otherwise the original
		// is reused.
		session = StringUtils.isNotEmpty(archivalSession) ? archivalSession : session;

		final StringBuilder archivalUrlRequest = new StringBuilder();
		archivalUrlRequest.append("arch=true");
		archivalUrlRequest.append("&s=").append(TextUtils.encode(session));
		archivalUrlRequest.append("&n=").append(TrackingNumbers.getTrackingId(aDelivery, aIndex, true, false));
		archivalUrlRequest.append("&l=").append(getLanguageCode());

		urlRequest2 = RequestBody.create(archivalUrlRequest.toString(), HttpDefaults.FORM);

		return super.fetchBody(aUrl, urlRequest2, aFetchBodyReferrer, aAdditionalHeaders, aHistoryFetch, aHeaders, aRequestContext, aDelivery, aIndex, aCallback);
	}

	@Override
	public void onResponse(final String aResult, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aCallback) {
		// Puts a newline before each opening or closing tag starting with t followed by a or r,
		// and turns each td tag with plain attributes into a bare <td>, so the findBetween calls
		// below can match <td> exactly.
		final String code = aResult.replaceAll("<([/]*)t([ar]+)", "\n<$1t$2")
				.replaceAll("<td[a-zA-Z0-9 ]*>", "\n<td>");
		final HtmlScanner doc = new HtmlScanner(code);
		// Event rows start with this class; each row yields status, time and place from three
		// consecutive cells in that order.
		doc.skipTo("<tr class='zdarzenia");
		while (doc.hasMore) {
			final String status = TextUtils.clean(doc.findBetween("<td>", "</td>", "</table>"));
			final String time = TextUtils.stripHtml(doc.findBetween("<td>", "</td>", "</table>"), true);
			final String destination = TextUtils.stripHtml(doc.findBetween("<td>", "</td>", "</table>"), true);

			// Time is expected as year-month-day with hours and minutes after markup is stripped.
			final Date statusTime = DateParser.parse("yyyy-MM-dd HH:mm", time);

			addStatusParams(statusTime, status, destination, aDelivery.getId(), aIndex, false, true);

			doc.skipTo("<tr", "</table>");
		}
	}

	@Override
	public void onUrlDetected(final Delivery aDelivery, final String aUrl) {
		// Both the domain and the numer parameter must be present before anything is set.
		if (aUrl.contains("poczta-polska.pl") && aUrl.contains("numer=")) {
			final String parcel = extractUrlParam(aUrl, "numer", false);
			aDelivery.set(Delivery.TRACKING_ID, parcel);
		}
	}

	@Override
	public String getUrlDefault(final Delivery aDelivery, final int aIndex) {
		return "https://emonitoring.poczta-polska.pl/?numer=" + TrackingNumbers.getTrackingId(aDelivery, aIndex, true, false) + "&lang=" + getLanguageCode();
	}

}
