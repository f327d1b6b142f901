/*
 * Reads a Sendle tracking page into status entries and two detail entries, one for the sender and
 * one for the recipient. onResponse first walks the event list and saves the collected events with
 * a single addStatuses call. It then loads the delivery's stored details so that the new ones can
 * be merged into them. The same scanner is reset and reused for each party, and collectAddresses
 * gathers the address text of the section the scanner sits at.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import storage.DeliveryDetailStore;
import storage.StatusFactory;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Sendle extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.Sendle;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("https://track.sendle.com/tracking?ref="));
	}

	@Override
	public int getTextColorId() {
		return R.color.providerSendleTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> progressHandler) {
		final ArrayList<Status> statuses = new ArrayList<>();

		final HtmlScanner s = new HtmlScanner(response);
		s.skipTo("tracking-event-list");

		// Every search here is bounded by "tracking-module", so the loop ends where the event list
		// section ends.
		s.skipTo("progress-event-date'>", "tracking-module");
		while (s.hasMore) {
			final String dateString = TextUtils.stripHtml(s.findBetween("data-date=\"", "\"", "tracking-module"), true);
			// The data-date value is parsed with "y-M-d'T'H:m", which is a date and a time
			// separated by a literal T.
			final Date date = DateParser.parse("y-M-d'T'H:m", dateString);

			final String status = TextUtils.stripHtml(s.findBetween("public-type-name'>", "</span>", "tracking-module"), true);
			// The opening tag of the destination span is replaced by the word "to" before the text
			// is cleaned.
			final String progress = TextUtils.clean(StringUtils.replace(s.findBetween("<p>", "</p>", "tracking-module"), "<span class='progress-event-destination'>", "to"));

			// Status and progress are joined with a newline, and no separate location is stored
			// for the event.
			final String description = TextUtils.join(status, progress, "\n");

			statuses.add(StatusFactory.create(delivery.getId(), date, description, null, position));
			s.skipTo("progress-event-date'>", "tracking-module");
		}

		addStatuses(statuses, true, false, true);

		final List<DeliveryDetail> details = DeliveryDetailStore.load(delivery.getId(), position, false);

		String sender;

		// The event loop has left the scanner past the events, so it is reset before the summary's
		// sender block is looked for.
		s.reset();
		s.skipTo("tracking-delivery_summary");
		s.skipTo("sender'>", "tracking-module");
		sender = collectAddresses(s);

		addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Sender, sender), delivery, details);

		s.reset();
		s.skipTo("tracking-delivery_summary");
		s.skipTo("receiver'>", "tracking-module");
		final String receiver = collectAddresses(s);

		addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Recipient, receiver), delivery, details);
	}

	public final String collectAddresses(final HtmlScanner s) {
		final StringBuilder sb = new StringBuilder();
		// Each part is the text after a closing address tag, up to the next "</p>". Empty parts
		// are skipped and the rest are joined by ", ". For example, "A" and "B" give "A, B" once
		// the trailing separator is removed.
		s.skipTo("<address", "tracking-module");
		while (s.hasMore) {
			final String address = TextUtils.stripHtml(s.findBetween("</address>", "</p>", "tracking-module"), true);
			if (StringUtils.isNotEmpty(address)) {
				sb.append(address).append(", ");
			}
		}
		return StringUtils.removeEnd(sb.toString(), ", ");
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if (url.contains("track.sendle.com") && url.contains("ref=")) {
			final String trackingId = extractUrlParam(url, "ref", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}

}
