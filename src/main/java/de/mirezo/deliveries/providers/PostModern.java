/*
 * Posts the tracking ID as a form to the post-modern tracking search and scrapes the page it
 * returns. Each table row after the "Status" header becomes a status, with a German-format date.
 * The scanner then starts again from the top to read the note paragraph after the table, and that
 * note becomes one more status.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.Locale;

import storage.StatusFactory;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class PostModern extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostModern;
	}

	@Override
	public int getAltId() {
		return R.string.ShortPostModern;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPostModernBackgroundColor;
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
	public String getUrl(final Delivery delivery, final int extraType, final String lastUrl) {
		return "https://paketversand.post-modern.de/index.php/tracking/search/full/";
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int extraType, final String lastUrl) {
		// The form body is "tracking_id=" followed by the tracking number.
		return RequestBody.create(TrackingUrlBuilder.build(delivery, extraType, true, false, new StringBuilder("tracking_id=")), HttpDefaults.FORM);
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int extraType, final ParseCallback<?, ?, ?> callback) {
		final HtmlScanner s = new HtmlScanner(response);
		// Rows are searched only after the Status header cell, so the header row is never read as
		// data.
		s.skipTo("<th>Status</th>");
		while (s.hasMore) {
			final String date = TextUtils.stripHtml(s.findBetween("<td class=\"nowrap\">", "</td>", "</table>"), true);
			final String checkpoint = TextUtils.clean(s.findBetween("<td>", "</td>", "</table>"));
			// With Locale.GERMANY, German month names in full, such as "März", parse under the
			// MMMMM pattern. The row text is the checkpoint and no status is given.
			addStatusParams(DateParser.parse("dd. MMMMM yyyy - HH:mm", date, Locale.GERMANY), checkpoint, null, delivery.getId(), extraType, false, true);
			s.skipTo("<tr", "</table>");
		}
		// The row loop has run the scanner to the end, so it must be reset before the note can be
		// found.
		s.reset();
		// Skipping past the Status header and then the table end puts the scanner just after the
		// tracking table.
		s.skipToAll(new String[]{"<th>Status</th>", "</table>"});
		// The note is the first paragraph found before any next "<table".
		final String info = TextUtils.clean(s.findBetween("<p>", "</p>", "<table"));
		// The note is stored as its own status, with a date taken from StatusFactory.lastDate
		// instead of a date from the page.
		addStatusParams(StatusFactory.lastDate(delivery.getId(), extraType, false, false), info, null, delivery.getId(), extraType, false, false);
	}

}
