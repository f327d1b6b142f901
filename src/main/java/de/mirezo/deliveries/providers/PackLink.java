/*
 * Shared base for the country sites of one tracking service. getCountryCode picks both the domain
 * of the tracking URL and the locale used for month names. The tracking number goes as a num form
 * field in a POST body. onResponse rewrites the returned HTML so that every div or span starts a
 * line, then reads a date, a time and a multi-line description for each table row.
 */
package de.mirezo.deliveries.providers;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import helpers.TextUtils;

import builders.DateStringBuilder;
import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public abstract class PackLink extends Provider {

	@Override
	public String getUrl(final Delivery delivery, final int type, final String id) {
		return new StringBuilder("https://www.packlink.").append(getCountryCode()).append("/cms/static/tracking/").toString();
	}

	@Override
	public int getConnectTimeout() {
		return 50_000;
	}

	@Override
	public int getReadTimeout() {
		return 50_000;
	}

	@Override
	public void onResponse(final String v, final Delivery delivery, final int type, final ParseCallback<?, ?, ?> callback) {
		// Simplify the class attributes and put each element on its own line
		final String preFiltered = v
									.replaceAll("class=\"t(fecha|hora|ciudad|description)[a-zA-Z0-9 ]+\">[\\s]*", "class=\"t$1\">")
									.replaceAll("[\\s]+</(div|span)>", "</$1>")
									.replaceAll("><(div|span)", ">\n<$1");
		// After filtering, class="tfecha xyz"> followed by spaces reads class="tfecha">, and
		// whitespace before a closing div or span is gone, so nextLine sees one element per line.
		final HtmlScanner scanner = new HtmlScanner(preFiltered);
		String date;
		String time;
		String status;
		String location;
		String line;

		scanner.skipTo("\"com-tracking__content\"", "<tbody");
		while (scanner.hasMore) {
			date = scanner.findBetween("cell\">", "</td>", "</table>");
			time = scanner.findBetween("cell\">", "</td>", "</table>");
			final StringBuilder sb = new StringBuilder();
			location = null;

			// The description cell is read line by line until a line contains </td>, and that last
			// line itself is not used. A line with content-place"> becomes the location, and every
			// other non-empty line is joined with newlines into the status.
			line = scanner.skipTo("cell\">", "</table>");
			while (scanner.hasMore && !StringUtils.contains(line, "</td>")) {
				if (StringUtils.contains(line, "content-place\">")) {
					location = TextUtils.clean(line);
				} else {
					line = TextUtils.clean(line);
					if (StringUtils.isNotEmpty(line)) {
						sb.append(line).append("\n");
					}
				}
				line = scanner.nextLine("</table>");
			}

			// Rows without a time are dated at midnight.
			if (StringUtils.isEmpty(time)) {
				time = "00:00";
			}

			status = StringUtils.trim(sb.toString());
			// The month name is parsed in the site's language, because the locale is built from
			// the country code.
			Date d = DateStringBuilder.build(date, " ", time, "d MMMMM y H:m", new Locale(getCountryCode()));

			addStatusParams(d, status, location, delivery.getId(), type, false, true);
			scanner.skipTo("<tr", "</table>");
		}
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int type, final String url) {
		String postBody = TrackingUrlBuilder.build(delivery, type, true, false, new StringBuilder("num="));
		return RequestBody.create(postBody, HttpDefaults.FORM);
	}

	@Override
	public int getAltId() {
		return R.string.ShortPackLink;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerPackLinkTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

	/**
	 * The lowercase code serves both as the domain suffix and as the locale language.
	 */
	public abstract String getCountryCode();
}
