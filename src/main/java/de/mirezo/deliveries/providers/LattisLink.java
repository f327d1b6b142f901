/*
 * Fetches in two steps: fetchBody asks a JSON API for a last-mile tracking URL and then downloads
 * that page, which onResponse scrapes. The page groups events under day headers. onResponse pairs
 * each header with the time cells under it to build dates, and collects all statuses before adding
 * them once.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import org.apache.commons.lang3.StringUtils;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import storage.StatusFactory;

import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import parsing.HtmlScanner;

import json.JsonUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

public class LattisLink extends Provider {

	/**
	 * Stop markers for scanning event rows: a new header cell or the travel-history section ends
	 * the current group.
	 */
	public static final String[] historyDelimiters = new String[]{"<th", "travel-history"};

	@Override
	public int getId() {
		return R.string.LattisLink;
	}

	@Override
	public String getUrl(final Delivery delivery, final int offset, final String newId) {
		return TrackingUrlBuilder.build(delivery, offset, true, false, new StringBuilder("https://parcel-service.lattis.com/api/v1/parcel/tracking/"));
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int offset, final ParseCallback<?, ?, ?> callback) {
		final HtmlScanner scanner = new HtmlScanner(response);
		final ArrayList<Status> statuses = new ArrayList<>();
		// The scanner is reset to the start after each group, so pass n reads the n-th day header
		// after "table-events"; index therefore reaches the next header on each pass.
		int index = 1;
		while (scanner.hasMore) {
			scanner.skipTo("table-events");
			String header = null;
			for (int i = 0; i < index; i++) {
				header = scanner.findBetween("<th colspan=\"3\">", "</th>", "travel-history");
			}
			// The header text is stripped of markup, repeated spaces are collapsed, and anything
			// from the first dash on is dropped, leaving the month and day that "MMM d h:mm a"
			// expects.
			header = TextUtils.stripHtml(header, true);
			while (StringUtils.contains(header, "  ")) {
				header = StringUtils.replace(header, "  ", " ");
			}
			if (StringUtils.contains(header, "-")) {
				header = StringUtils.substringBefore(header, "-");
			}
			index++;

			// A pass that finds no header adds no events, but its index has still been advanced.
			if (StringUtils.isEmpty(header)) {
				continue;
			}

			while (scanner.hasMore) {
				final String timestamp = TextUtils.stripHtml(scanner.findBetween("20%\">", "</td>", historyDelimiters), true);
				String description = scanner.findBetween("<p>", "</p>", historyDelimiters);
				// The header and the row's time, such as "3:15 PM", are joined to fit "MMM d h:mm
				// a"; adjustYear supplies the missing year.
				final Date date = DateParser.adjustYear(DateParser.parse("MMM d h:mm a", header +" "+ timestamp));
				String location = null;

				// When the paragraph holds a strong tag, the text after the last one is the
				// location and the text before it is the description.
				if (description.contains("<strong>")) {
					location = TextUtils.clean(StringUtils.substringAfterLast(description, "<strong>"));
					description = StringUtils.substringBeforeLast(description, "<strong>");
				}
				description = TextUtils.clean(description);
				statuses.add(StatusFactory.create(delivery.getId(), date, description, location, offset));
				scanner.skipTo("</tr>", historyDelimiters);
			}
			// Rewinds so the next pass can count headers from the start.
			scanner.reset();
		}
		addStatuses(statuses, true, false, true);
	}

	@Override
	public String fetchBody(final String url, final RequestBody requestBody, final String requestContentType, final String postRequestMethod, final boolean ignoreSslErrors, final HashMap<String, String> parameters, final CookieJar context, final Delivery delivery, final int offset, final ParseCallback<?, ?, ?> callback) {
		// The first response is JSON whose lastMileTrackingUrl names the page to scrape; an empty
		// first response returns "".
		final String response = super.fetchBody(url, requestBody, requestContentType, postRequestMethod, ignoreSslErrors, parameters, context, delivery, offset, callback);
		if (StringUtils.isEmpty(response)) {
			return "";
		}
		try {
			final JSONObject json = new JSONObject(response);
			String trackingUrl = JsonUtils.getString(json, "lastMileTrackingUrl");

			// A missing URL, or one that HttpUrl.parse rejects, returns "", so onResponse parses
			// nothing.
			if (StringUtils.isEmpty(trackingUrl) || HttpUrl.parse(trackingUrl) == null) {
				return "";
			}

			return super.fetchBody(trackingUrl, requestBody, requestContentType, postRequestMethod, ignoreSslErrors, parameters, context, delivery, offset, callback);
		} catch (final JSONException e) {
			Logger.get(Deliveries.getAppContext()).error(getName(), "JSONException", e);
		}
		// Reached only after a JSONException: the first URL is fetched again and its body is
		// returned as is.
		return super.fetchBody(url, requestBody, requestContentType, postRequestMethod, ignoreSslErrors, parameters, context, delivery, offset, callback);
	}

	@Override
	public int getAltId() {
		return R.string.ShortLattisLink;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerLattisLinkTextColor;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// Takes the path segment after "tracking/" up to the next slash.
		if (url.contains("lattis.com") && url.contains("tracking/")) {
			delivery.set(Delivery.TRACKING_ID, extractDecoded(url, "tracking/", "/", false));
		}
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerLattisLinkBackgroundColor;
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int offset) {
		// Web app page shown to the user, separate from the API URL in getUrl.
		return TrackingUrlBuilder.build(delivery, offset, true, false, new StringBuilder("https://app.lattis.com/#/tracking/"));
	}

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

}
