/*
 * Tracks Latvian post shipments by scraping the tracking page. The language is set through
 * getLanguageTag in the browser link, in a preliminary language-picker request and in the
 * Accept-Language header. fetchBody sends the picker request before the real page load. onResponse
 * collects one status per row of the delivery table and adds them all with a single addStatuses
 * call.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.HashMap;

import storage.TrackingNumbers;

import helpers.TextUtils;

import builders.DateStringBuilder;
import builders.TrackingUrlBuilder;
import builders.StatusAdder;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

import parsing.HtmlScanner;

import language.LanguageChecker;

import org.apache.commons.lang3.StringUtils;

public class PostLV extends Provider {
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostLV;
	}

	@Override
	public int getAltId() {
		return R.string.ShortPostLV;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostLV;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerPostLvTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPostLvBackgroundColor;
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int flags) {
		// getUrlDefault carries the language in a "lang" parameter, while getUrl leaves it out and
		// fetchBody supplies it separately.
		return new StringBuilder("https://track.pasts.lv/consignment/tracking?id=")
				.append(TrackingNumbers.getTrackingId(delivery, flags, true, false))
				.append("&type=pasts&lang=")
				.append(getLanguageTag())
				.toString();
	}

	@Override
	public String getUrl(final Delivery delivery, final int flags, final String extraInfo) {
		return TrackingUrlBuilder.build(
				delivery, flags, true, false,
				new StringBuilder("https://track.pasts.lv/consignment/tracking?id="), "&type=pasts");
	}

	@Override
	public String fetchBody(
			final String myUrl, final RequestBody request, final String extraInfo, final String sourceCode,
			final boolean fromBg, final HashMap<String, String> headers, final CookieJar ctx,
			final Delivery delivery, final int flags, final ParseCallback<?, ?, ?> asyncLoader) {
		// selects the page language before the tracking page is loaded
		final String url = new StringBuilder(myUrl).append("&language-picker-language=").append(getLanguageTag()).toString();
		// The response is discarded; this request is sent only for the language selection, using
		// the same headers, cookie jar and flags as the following real request.
		fetchCached(url, request, sourceCode, fromBg, headers, false, delivery, flags, ctx);
		return super.fetchBody(myUrl, request, extraInfo, sourceCode, fromBg, headers, ctx, delivery, flags, asyncLoader);
	}

	@Override
	public HashMap<String, String> getHeaders(final String myUrl, final Delivery delivery, final int flags) {
		final HashMap<String, String> headers = new HashMap<>(1);
		// The region tag gets a q=1 weight, for example "lv-LV;q=1".
		headers.put("Accept-Language", getLanguageTag() + ";q=1");
		// The Referer is set to the URL being requested.
		headers.put("Referer", myUrl);
		return headers;
	}

	@Override
	public void onResponse(final String r, final Delivery delivery, final int flags, final ParseCallback<?, ?, ?> asyncLoader) {
		final HtmlScanner scanner = new HtmlScanner(r);

		final ArrayList<Status> statuses = new ArrayList<>();
		// Scanning starts at the delivery table's first row; each later search is bounded by
		// "<script", which ends the table area.
		scanner.skipTo("<table class=\"delivery\">");
		scanner.skipTo("<tr", "<script");
		while (scanner.hasMore) {
			// Each row gives a time from its h4 element and a date from its p element, both with
			// HTML stripped.
			String time = TextUtils.stripHtml(scanner.findBetween("<h4>", "</h4>", "<script"), true);
			final String date = TextUtils.stripHtml(scanner.findBetween("<p>", "</p>", "<script"), true);
			// Place and status are searched within the current row up to the script block.
			final String location = TextUtils.stripHtml(scanner.findBetween("\"place\">", "</td>", "<script"), true);
			final String message = TextUtils.clean(scanner.findBetween("\"status\">", "</td>", "<script"));

			// Rows without a time get "00:00", so the joined text still fits the "dd.MM.yyyy
			// HH:mm" pattern.
			if (StringUtils.isEmpty(time)) {
				time = "00:00";
			}

			// StatusAdder adds to the local list instead of saving directly; the whole list is
			// handed to addStatuses after the loop.
			StatusAdder.add(delivery, DateStringBuilder.build(date, " ", time, "dd.MM.yyyy HH:mm"), message, location, flags, statuses);

			scanner.skipTo("<tr", "<script");
		}

		addStatuses(statuses, true, false, true);
	}

	public final String getLanguageTag() {
		// Maps a supported language code to the region tag the site uses, for example "lv" to
		// "lv-LV"; any other language gives "en-US".
		switch (LanguageChecker.getLanguage()) {
			case "de":
				return "de-DE";
			case "es":
				return "es-ES";
			case "fr":
				return "fr-FR";
			case "ru":
				return "ru-RU";
			case "ja":
				return "ja-JP";
			case "lv":
				return "lv-LV";
			default:
				return "en-US";
		}
	}
}
