/*
 * Builds a CourierPost search URL from the tracking id, scrapes the returned HTML page, and
 * records the statuses for one tracking position. onResponse makes two passes over the same
 * scanner. The first pass reads the headline date and the current-status text. The second pass
 * resets the scanner and walks the history list, adding one status per entry. Both passes parse
 * dates with the pattern "h.mma' on 'dd MMM yyyy". onUrlDetected works the other way round: it
 * takes the path segment after "search/" from a pasted link and stores it as the tracking id.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.TrackingUrlBuilder;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import parsing.HtmlScanner;

import tasks.ParseCallback;

import helpers.DateParser;
import helpers.TextUtils;

public class CourierPost extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		// The tracking id is appended directly after the search path, so it forms the last path
		// segment, which onUrlDetected reads back.
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("http://trackandtrace.courierpost.co.nz/search/"));
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		final HtmlScanner scanner = new HtmlScanner(response);

		final String dateString = scanner.findBetween("<span class=\"ticket-date\">", "</span>");

		scanner.skipToAll(new String[]{"<li class=\"current-status\">", "<li class=\"current-status\">"});

		String statusToParse = scanner.readAfter("<div class=\"itemP\">", "</li>");

		// The current status can span several list items. Text up to each next "</li>" is
		// appended, joined by one space, until the accumulated text contains "</div>" or the
		// scanner has no more input.
		while (scanner.hasMore && !statusToParse.contains("</div>")) {
			statusToParse = statusToParse.trim() + " " + scanner.readUntil("</li>");
		}

		// Cleaning runs once, on the fully joined text after the loop.
		statusToParse = TextUtils.clean(statusToParse);

		// The current status uses the headline date read at the start, not a date from the history
		// list.
		addStatusParams(DateParser.parse("h.mma' on 'dd MMM yyyy", dateString), statusToParse, null, delivery.getId(), position, false, true);

		// The status loop may have moved the scanner past the history list, so the search for "<ul
		// class=\"history\">" starts again from the beginning.
		scanner.reset();
		scanner.skipTo("<ul class=\"history\">");

		while (scanner.hasMore) {
			final String dateString2 = scanner.findBetween("<div class=\"history-date\">", "</div>");
			// Passing "</ul>" keeps the description lookup inside the history list.
			statusToParse = scanner.findBetween("<div class=\"history-description\">", "</div>", "</ul>");
			statusToParse = TextUtils.clean(statusToParse);
			addStatusParams(DateParser.parse("h.mma' on 'dd MMM yyyy", dateString2), statusToParse, null, delivery.getId(), position, false, true);
			// The loop ends only through hasMore, so this step has to move past the current item.
			// Each lookup is bounded by "</ul>".
			scanner.skipTo("<li ", "</ul>");
		}
	}

	@Override
	public int getId() {
		return R.string.CourierPost;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerCourierPostBackgroundColor;
	}

	@Override
	public int getAltId() {
		return R.string.ShortCourierPost;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerCourierPostTextColor;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// Both fragments must be present. The id is the decoded text between "search/" and the
		// next "/".
		if (url.contains("courierpost.co.nz") && url.contains("search/")) {
			final String trackingId = extractDecoded(url, "search/", "/", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}

}
