/*
 * Tracks parcels by posting a form to one of two endpoints, chosen per call by whether the app
 * language is Japanese, and scrapes the returned HTML table. getRequestBody needs a hidden timeid
 * token from the form page, which it fetches and caches in the two public fields for ten minutes.
 * onResponse reads each table row's cells strictly in order, and on the Japanese page it turns two
 * extra cells into the status info.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import org.apache.commons.lang3.StringUtils;

import java.util.Date;
import java.util.HashMap;

import language.LanguageChecker;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;

import parsing.HtmlScanner;

import de.mirezo.deliveries.network.HttpDefaults;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

public class KuronekoYamato extends Provider {

	/**
	 * Hidden form token copied from the tracking page; every request built on this instance reuses
	 * it until it is more than ten minutes old.
	 */
	public String timeId;
	/**
	 * Wall-clock milliseconds when timeId was fetched; null means no token has been fetched yet.
	 */
	public Long timeIdTimestamp;

	@Override
	public int getId() {
		return R.string.KuronekoYamato;
	}

	@Override
	public String getUrl(final Delivery delivery, final int offset, final String newId) {
		return LanguageChecker.isLanguage("jp") ? "http://toi.kuronekoyamato.co.jp/cgi-bin/tneko" : "http://track.kuronekoyamato.co.jp/english/tracking";
	}

	@Override
	public HashMap<String, String> getHeaders(final String url, final Delivery delivery, final int offset) {
		final HashMap<String, String> headers = new HashMap<>(2);
		if (LanguageChecker.isLanguage("jp")) {
			headers.put("Origin", "http://toi.kuronekoyamato.co.jp");
			headers.put("Referer", "http://toi.kuronekoyamato.co.jp/cgi-bin/tneko");
		} else {
			headers.put("Origin", "http://track.kuronekoyamato.co.jp");
			headers.put("Referer", "http://track.kuronekoyamato.co.jp/english/tracking");
		}
		return headers;
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int offset, final ParseCallback<?, ?, ?> callback) {
		final HtmlScanner scanner = new HtmlScanner(response);
		// Rows are read cell by cell: the status, then a month/day cell and a time cell, which are
		// joined with a space to fit "MM/dd HH:mm"; adjustYear supplies the year the page leaves
		// out. The order of the findBetween calls is what keeps each value on its own cell.
		scanner.skipTo("\"meisai\"");
		while (scanner.hasMore) {
			final String status = scanner.findBetween("<td>", "</td>", "</table>");
			final Date date = DateParser.adjustYear(DateParser.parse("MM/dd HH:mm", scanner.findBetween("<td>", "</td>", "</table>") + " " + scanner.findBetween("<td>", "</td>", "</table>")));
			String info = null;
			// Only the Japanese page has two further cells, and they are joined as "first
			// (second)". On the English page info stays null.
			if (LanguageChecker.isLanguage("jp")) {
				info = TextUtils.clean(TextUtils.joinWrapped(scanner.findBetween("<td>", "</td>", "</table>"), scanner.findBetween("<td>", "</td>", "</table>"), " (", ")"));
			}
			addStatusParams(date, status, info, delivery.getId(), offset, false, true);
			// Moves to the next row; "</table>" bounds the search so scanning stops at the end of
			// the table.
			scanner.skipTo("<tr", "</table>");
		}
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int offset, final String newId) {
		final String sch = LanguageChecker.isLanguage("jp") ? "%82%A8%96%E2%82%A2%8D%87%82%ED%82%B9%8AJ%8En" : "%26%23160%3B%26%23160%3B%26%23160%3B%26%23160%3BTrack%26%23160%3B%26%23160%3B%26%23160%3B%26%23160%3B";
		final StringBuilder body = new StringBuilder("timeid=");
		// 10 * 60 * 1000 = 600,000 ms, so a token fetched less than that long ago is reused
		// without loading the form page again.
		if (StringUtils.isNotEmpty(timeId) && timeIdTimestamp != null && timeIdTimestamp > System.currentTimeMillis() - 10 * 60 * 1000) {
			// timeId is reused for 10 minutes
		} else {
			// Fetches the language's form page and takes the timeid input value found after the
			// first form tag. If the response is empty, the old token and timestamp are kept.
			final String response = fetchBody(getUrl(null, offset, null), null, null, null, false, null, null, delivery, offset, null);
			if (!StringUtils.isEmpty(response)) {
				final HtmlScanner scanner = new HtmlScanner(response);
				scanner.skipTo("<form");
				timeId = scanner.findBetween("name=\"timeid\" value=\"", "\"");
				timeIdTimestamp = System.currentTimeMillis();
			}
		}
		body.append(TextUtils.encode(timeId));
		// The tracking number is appended after number01=, and the number fields 02 to 10 are sent
		// empty, so only one number is queried; sch is the language's submit value, already
		// URL-encoded.
		body.append("&number00=1&sch=").append(sch).append("&number01=");
		return RequestBody.create(TrackingUrlBuilder.build(delivery, offset, true, false, body, "&number02=&number03=&number04=&number05=&number06=&number07=&number08=&number09=&number10="), HttpDefaults.FORM);
	}

	@Override
	public int getAltId() {
		return R.string.ShortKuronekoYamamoto;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// Only links on the carrier's domain that carry number01 are used, and that parameter is
		// read as the tracking number.
		if (url.contains("kuronekoyamato.co.jp") && url.contains("number01=")) {
			delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "number01", false));
		}
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerTaQBinBackgroundColor;
	}

	/**
	 * Static creator required by Android's Parcelable contract.
	 */
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

}
