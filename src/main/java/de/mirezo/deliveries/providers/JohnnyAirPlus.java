/*
 * Appends the tracking number to the tracker's filter path and reads the result table. Each
 * centred row gives a date cell followed by a status cell, and no location is recorded.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import helpers.DateParser;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class JohnnyAirPlus extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.JohnnyAirPlus;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortJohnnyAirPlus;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerJohnnyAirPlusBackgroundColor;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerJohnnyAirPlusTextColor;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aPosition, final String aHtml)
	{
		return TrackingUrlBuilder.build(aDelivery, aPosition, true, false, new StringBuilder("http://tracker.johnnyairplus.com/client/tracking_filter/"));
	}

	@Override
	public void onResponse(final String aHtml, final Delivery aDelivery, final int aPosition, final ParseCallback<?, ?, ?> aParseCallback)
	{
		final HtmlScanner scanner = new HtmlScanner(aHtml);
		// Moves past the layout table marker and then its first centred row, in that order, so
		// parsing starts at the first data row.
		scanner.skipToAll(new String[]{ "tbl_layout", "<tr align=\"center\">" });
		while(scanner.hasMore)
		{
			final String dateRaw = scanner.findBetween("<td>", "</td>", "</table>");
			final String data = scanner.findBetween("<td>", "</td>", "</table>");
			// The pattern has month name, day and year but no time, so each status from this page
			// carries only a date.
			final Date date = DateParser.parse("MMMMM dd, yyyy", dateRaw);
			addStatusParams(date, data, null, aDelivery.getId(), aPosition, false, true);
			// Looks for the next centred row before the table end; when none is left, the loop
			// ends.
			scanner.skipTo("<tr align=\"center\">", "</table>");
		}
	}
}
