/*
 * Tracks parcels by POSTing the tracking number as the idv form field to a fixed endpoint and
 * reading each table row of the HTML reply as one status. getUrlDefault returns the site's home
 * page for display. Each status is added from inside the parse loop as soon as its row has been
 * read.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;

import de.mirezo.deliveries.network.HttpDefaults;

import parsing.HtmlScanner;

import tasks.ParseCallback;

import builders.TrackingUrlBuilder;

public class PatronService extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.PatronService;
	}

	@Override
	public int getAltId() {
		return R.string.ShortPatronService;
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerPatronServiceTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPatronServiceBackgroundColor;
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int position) {
		return "http://patronservice.pl";
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String emailLanguage) {
		return "http://patronservice.pl/patronservice/index.php?option=com_content&task=pds";
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int position, final String url) {
		return RequestBody.create(TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("idv=")),
								  HttpDefaults.FORM);
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position,
						   final ParseCallback<?, ?, ?> parseCallback) {
		// Drops whitespace between a closing ">" and a following "<t" tag and puts a newline there
		// instead.
		final HtmlScanner scanner = new HtmlScanner(response.replaceAll(">[\\s]*<t", ">\n<t"));
		scanner.skipTo("<tr");
		while (scanner.hasMore) {
			// The first cell of each row is the status text and the second is its timestamp.
			// Neither cell search has an end bound.
			final String text = TextUtils.clean(scanner.findBetween("<td>", "</td>"));
			// The timestamp is parsed as yyyy-MM-dd HH:mm:ss, for example "2021-03-05 14:30:00".
			final Date date = DateParser.parse("yyyy-MM-dd HH:mm:ss", scanner.findBetween("<td>", "</td>"));
			addStatusParams(date, text, null, delivery.getId(), position, false, true);
			// Moves to the next row, and the loop continues while the scanner still has input.
			scanner.skipTo("<tr");
		}
	}

}
