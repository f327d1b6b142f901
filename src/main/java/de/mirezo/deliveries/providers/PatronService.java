package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import rc.DateParser;
import rc.TextUtils;

import xd.HttpRequest;

import de.mirezo.deliveries.network.HttpDefaults;

import z1.HtmlScanner;

import yc.ParseCallback;

import vc.TrackingUrlBuilder;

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
	public int getDescriptionId() {
		return R.color.providerPatronServiceTextColor;
	}

	@Override
	public int getShortNameId() {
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
	public HttpRequest getRequestBody(final Delivery delivery, final int position, final String url) {
		// The tracking number is posted as the idv form field to the fixed URL.
		return HttpRequest.create(TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("idv=")),
								  HttpDefaults.DEFAULT_HEADERS);
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position,
						   final ParseCallback<?, ?, ?> parseCallback) {
		// Whitespace between a closing bracket and a following "<t" tag collapses to a newline so
		// the cell markers match.
		final HtmlScanner scanner = new HtmlScanner(response.replaceAll(">[\\s]*<t", ">\n<t"));
		scanner.seek("<tr");
		while (scanner.hasMore) {
			// In each row the status text comes first and its timestamp second, so the extraction
			// order must stay.
			final String text = TextUtils.stripHtml(scanner.extractUntil("<td>", "</td>"));
			final Date date = DateParser.parse("yyyy-MM-dd HH:mm:ss", scanner.extractUntil("<td>", "</td>"));
			addStatusParams(date, text, null, delivery.getRowId(), position, false, true);
			scanner.seek("<tr");
		}
	}

}
