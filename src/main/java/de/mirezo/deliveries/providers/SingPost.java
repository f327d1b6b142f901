package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import shared.StringJoiner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import helpers.DateParser;
import helpers.TextUtils;

import tracking.StatusAdder;
import tracking.DeliveryUrlBuilderWithSuffix;

import http.HttpRequest;
import http.RequestContext;

import tasks.ParseCallback;

import html.HtmlScanner;

import de.mirezo.deliveries.network.HttpDefaults;

/**
 * The tracking number is sent as form data to a single fixed URL, and only the current set of
 * events is read back.
 */
public class SingPost extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getStringId() {
		return R.string.DisplaySingPost;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aForDetails) {
		return "https://www.singpost.com/track-items";
	}

	@Override
	public int getConnectTimeout() {
		// Connect and read timeouts are 60 seconds each, since this service is given extra time to
		// respond.
		return 60000;
	}

	@Override
	public int getReadTimeout() {
		return 60000;
	}

	@Override
	public void onResponse(final String aResponse, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aParseCallback) {
		final ArrayList<Status> parseResults = new ArrayList<>();
		// The whitespace that follows "…acking-xxx'>" and comes before closing div or span tags is
		// collapsed, so extracted values carry no padding.
		final HtmlScanner scanner = new HtmlScanner(aResponse.replaceAll("acking-([a-z]+)'>[\\s]+", "acking-$1'>").replaceAll("[\\s]+</(div|span)>", "</$1>"));
		scanner.seek("tracking-date-data");
		while (scanner.found) {
			String date = scanner.extract("acking-date'>", "</span>", "</table>");
			// A date with no time, such as "14/03/2021" (10 characters), becomes "14/03/2021
			// 00:00" so it fits the single pattern used below.
			if (date.length() < 12)
				date = StringJoiner.concat(date, " 00:00");
			final Date parsedDate = DateParser.parse("dd/MM/yyyy HH:mm", date);
			final String status = TextUtils.stripTags(scanner.extract("acking-status'>", "</div>", "</table>"));
			StatusAdder.add(aDelivery, parsedDate, status, null, aIndex, parseResults);
			scanner.seek("tracking-date-data", "</table>");
		}

		addStatuses(parseResults, true, false, true);
	}

	@Override
	public int getId() {
		return R.string.SingPost;
	}

	@Override
	public HttpRequest getRequestBody(final Delivery aDelivery, final int aIndex, final String aItemUrl) {
		return HttpRequest.create(DeliveryUrlBuilderWithSuffix.build(aDelivery, aIndex, true, false, android.support.v4.media.a_2.a("track_number="), "&captoken=&op=Check+item+status"), HttpDefaults.DEFAULT_CHARSET);
	}

	@Override
	public String fetchBody(final String aUrl, final HttpRequest aHttpRequest, final String aOptionalCookie, final String aOptionalUserAgent, final boolean aEncodeRequest, final HashMap<String, String> aOptionalRequestProperties, final RequestContext aSession, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aParseCallback) {
		// The user agent is forced to an empty string instead of using the one passed in.
		return super.fetchBody(aUrl, aHttpRequest, aOptionalCookie, "", aEncodeRequest, aOptionalRequestProperties, aSession, aDelivery, aIndex, aParseCallback);
	}

	@Override
	public int getAltId() {
		return R.string.ShortSingPost;
	}

	@Override
	public int getDescriptionId() {
		return android.R.color.white;
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

	@Override
	public int getShortNameId() {
		return R.color.providerSingPostBackgroundColor;
	}
}
