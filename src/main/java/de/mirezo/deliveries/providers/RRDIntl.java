/*
 * Tracks parcels on the EPG shipping portal by posting a form and scraping the table that comes
 * back. getUrl always returns the same tracker address, while getRequestBody carries the tracking
 * number as a trackingNumbers form field. onResponse reads date, description and location from
 * each table row and adds all statuses together.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.ArrayList;
import java.util.Date;

import storage.StatusFactory;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class RRDIntl extends Provider
{

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.RRDIntl;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortRRDIntl;
	}

	@Override
	public int getStringId()
	{
		return R.string.DisplayRRDIntl;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerRrdIntlBackgroundColor;
	}

	@Override
	public int getTextColorId()
	{
		return android.R.color.white;
	}

	@Override
	public boolean supportsHistory()
	{
		return false;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String settings)
	{
		return "https://portal.epgshipping.com/ParcelTracker/HomePageTracker";
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int position, final String settings)
	{
		// The number travels in the form body, not the URL, which is why getUrl can stay fixed for
		// every delivery.
		return RequestBody.create(builders.TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("trackingNumbers=")), HttpDefaults.FORM);
	}

	@Override
	public void onResponse(final String html, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		final HtmlScanner scanner = new HtmlScanner(html);
		String dateString;
		String tracking1;
		String location;
		Date date;

		final ArrayList<Status> statuses = new ArrayList<>();

		scanner.skipTo("\"TableParcelTracker\"");
		// Both markers must be passed, in order, before the first row, and no further than
		// "</table>".
		scanner.skipToAll(new String[]{"expandable-header", "\"row"}, "</table>");
		while (scanner.hasMore)
		{
			// The three values sit in consecutive cells that share the class suffix "sm-4", so the
			// order of these calls decides which cell is the date, which the description and which
			// the location.
			dateString = TextUtils.clean(scanner.findBetween("sm-4\">", "</div>", "</table>"));
			tracking1 = TextUtils.clean(scanner.findBetween("sm-4\">", "</div>", "</table>"));
			location = TextUtils.clean(scanner.findBetween("sm-4\">", "</div>", "</table>"));
			// A lone dot stands for no location and is stored as null.
			if (".".equals(location))
				location = null;

			// Single-letter fields accept one or two digits, so both "3/7/y 9:5:0 PM"-style short
			// values and zero-padded values fit.
			date = DateParser.parse("M/d/y h:m:s a", dateString);

			statuses.add(StatusFactory.create(delivery.getId(), date, tracking1, location, position));

			// Advances to the next row; the loop ends when no row is left before "</table>".
			scanner.skipTo("\"row", "</table>");
		}

		addStatuses(statuses, true, false, true);
	}
}
