/*
 * Fetches SingPost tracking results by posting a form to a fixed URL and reads the date and status
 * pairs from the result table. getRequestBody supplies the tracking number, and fetchBody forwards
 * the request with an empty user agent. The connect and read timeouts are both raised to 60000 ms,
 * and history is turned off.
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

import helpers.DateParser;
import helpers.TextUtils;

import builders.StatusAdder;
import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

import parsing.HtmlScanner;

import de.mirezo.deliveries.network.HttpDefaults;

public class SingPost extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getStringId() {
		return R.string.DisplaySingPost;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aForDetails) {
		// The URL is fixed, and the tracking number travels in the form body from getRequestBody.
		return "https://www.singpost.com/track-items";
	}

	@Override
	public int getConnectTimeout() {
		// 60000 ms, which is one minute, for both connecting and reading.
		return 60000;
	}

	@Override
	public int getReadTimeout() {
		return 60000;
	}

	@Override
	public void onResponse(final String aResponse, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aParseCallback) {
		final ArrayList<Status> parseResults = new ArrayList<>();
		// "acking-" matches both the tracking-date and tracking-status elements. Whitespace after
		// their opening tag and before a closing div or span is removed so the values come out
		// trimmed.
		final HtmlScanner scanner = new HtmlScanner(aResponse.replaceAll("acking-([a-z]+)'>[\\s]+", "acking-$1'>").replaceAll("[\\s]+</(div|span)>", "</$1>"));
		scanner.skipTo("tracking-date-data");
		while (scanner.hasMore) {
			String date = scanner.findBetween("acking-date'>", "</span>", "</table>");
			// A date without a time, such as a 10-character dd/MM/yyyy value, gets " 00:00" so it
			// fits the pattern below.
			if (date.length() < 12)
				date = date + " 00:00";
			final Date parsedDate = DateParser.parse("dd/MM/yyyy HH:mm", date);
			final String status = TextUtils.clean(scanner.findBetween("acking-status'>", "</div>", "</table>"));
			StatusAdder.add(aDelivery, parsedDate, status, null, aIndex, parseResults);
			// Moves to the next entry, or ends the loop at the end of the table.
			scanner.skipTo("tracking-date-data", "</table>");
		}

		addStatuses(parseResults, true, false, true);
	}

	@Override
	public int getId() {
		return R.string.SingPost;
	}

	@Override
	public RequestBody getRequestBody(final Delivery aDelivery, final int aIndex, final String aItemUrl) {
		// The form body is "track_number=" followed by the tracking id and the fixed
		// "&captoken=&op=Check+item+status" fields.
		return RequestBody.create(TrackingUrlBuilder.build(aDelivery, aIndex, true, false, new StringBuilder("track_number="), "&captoken=&op=Check+item+status"), HttpDefaults.FORM);
	}

	@Override
	public String fetchBody(final String aUrl, final RequestBody aHttpRequest, final String aOptionalCookie, final String aOptionalUserAgent, final boolean aEncodeRequest, final HashMap<String, String> aOptionalRequestProperties, final CookieJar aSession, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aParseCallback) {
		// Only the user agent differs from the caller's arguments: it is replaced by an empty
		// string.
		return super.fetchBody(aUrl, aHttpRequest, aOptionalCookie, "", aEncodeRequest, aOptionalRequestProperties, aSession, aDelivery, aIndex, aParseCallback);
	}

	@Override
	public int getAltId() {
		return R.string.ShortSingPost;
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
	public int getBackgroundColorId() {
		return R.color.providerSingPostBackgroundColor;
	}
}
