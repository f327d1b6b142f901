package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.Locale;

import oc.StatusFactory;

import rc.DateParser;
import rc.TextUtils;

import vc.TrackingUrlBuilder;

import xd.HttpRequest;

import yc.ParseCallback;

import z1.HtmlScanner;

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
	public int getShortNameId() {
		return R.color.providerPostModernBackgroundColor;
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
	public String getUrl(final Delivery delivery, final int extraType, final String lastUrl) {
		return "https://paketversand.post-modern.de/index.php/tracking/search/full/";
	}

	@Override
	public HttpRequest getRequestBody(final Delivery delivery, final int extraType, final String lastUrl) {
		return HttpRequest.create(TrackingUrlBuilder.build(delivery, extraType, true, false, new StringBuilder("tracking_id=")), HttpDefaults.FORM_URLENCODED);
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int extraType, final ParseCallback<?, ?, ?> callback) {
		final HtmlScanner s = new HtmlScanner(response);
		// Events are read from the rows that follow the table header holding the "Status" column.
		s.seek("<th>Status</th>");
		while (s.found) {
			final String date = TextUtils.stripTags(s.findBetween("<td class=\"nowrap\">", "</td>", "</table>"), true);
			final String checkpoint = TextUtils.cleanHtml(s.findBetween("<td>", "</td>", "</table>"));
			// Dates use German month names, such as "05. März 2020 - 14:30".
			addStatusParams(DateParser.parseLocalized("dd. MMMMM yyyy - HH:mm", date, Locale.GERMANY), checkpoint, null, delivery.getId(), extraType, false, true);
			s.seek("<tr", "</table>");
		}
		// A second pass reads the paragraph after the events table as a general note.
		s.reset();
		s.seekInOrder(new String[]{"<th>Status</th>", "</table>"});
		final String info = TextUtils.cleanHtml(s.findBetween("<p>", "</p>", "<table"));
		// The note is stored as its own status, with a date taken from StatusFactory.getDate
		// instead of a date from the page.
		addStatusParams(StatusFactory.getDate(delivery.getId(), extraType, false, false), info, null, delivery.getId(), extraType, false, false);
	}

}
