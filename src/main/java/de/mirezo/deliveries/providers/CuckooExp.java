/*
 * Posts a form containing the tracking number and scrapes the resulting HTML table into statuses
 * with locations. Before scanning, whitespace around the ">" after the bkg_form2 class attribute
 * is collapsed, so the location cell can be found with a single fixed marker. The scan moves to
 * "Table1" and then loops over rows. From each row it reads the date, the status text and the
 * location, and adds one status. Every lookup is bounded by "</TABLE>". supportsHistory returns
 * false.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.TrackingUrlBuilder;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import parsing.HtmlScanner;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import helpers.DateParser;
import helpers.TextUtils;

public class CuckooExp extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId() {
		return R.string.DisplayCuckooExp;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return "http://www.cuckooexpress.com/cntrack.asp";
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		// For example, class="bkg_form2"  >\n  X becomes class="bkg_form2">X, so the marker used
		// later is followed directly by the cell text.
		final String htmlToParse = response.replaceAll("class=\"bkg_form2\"[\\s]*>[\\s]*", "class=\"bkg_form2\">");

		final HtmlScanner scanner = new HtmlScanner(htmlToParse);
		scanner.skipTo("Table1");
		scanner.skipTo("<TR", "</TABLE>");

		while (scanner.hasMore) {
			final String dateString = TextUtils.clean(scanner.findBetween("class=\"style2\">", "</TD>", "</TABLE>"));
			// The status is the text skipped up to the next "</TD>", so it comes from skipTo's
			// return value rather than from a marker lookup.
			final String status = TextUtils.clean(scanner.skipTo("</TD>", "</TABLE>"));
			final String location = TextUtils.clean(scanner.findBetween("class=\"bkg_form2\">", "</TD>", "</TABLE>"));

			// The single-letter pattern "y/M/d H:m:s" also accepts fields without zero padding.
			addStatusParams(DateParser.parse("y/M/d H:m:s", dateString), status, location, delivery.getId(), position, false, true);
			scanner.skipTo("<TR", "</TABLE>");
		}
	}

	@Override
	public int getId() {
		return R.string.CuckooExp;
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int position, final String language) {
		// The tracking id is placed between fixed form fields; the first field is already
		// percent-encoded. The body is sent with the form media type.
		final String build = TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("code=%D4%CB%B5%A5%BA%C5%C2%EB&AWBNo="), "&x=61&y=15");
		return RequestBody.create(build, HttpDefaults.FORM);
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}

	@Override
	public int getAltId() {
		return R.string.ShortCuckooExp;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerCuckooExpTextColor;
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

}
