/*
 * Reads Quantium tracking results from an HTML status list, one table row per event. getUrl asks
 * the GetStatusList endpoint for one tracking number, getHeaders sends the tracking home page as
 * Referer, and onResponse turns each row into a status entry.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.HashMap;

import helpers.DateParser;
import helpers.TextUtils;

import builders.HeaderMapBuilder;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Quantium extends Provider
{

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.Quantium;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortQuantium;
	}

	@Override
	public int getBackgroundColorId()
	{
		return android.R.color.white;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerQuantiumTextColor;
	}

	@Override
	public int getStringId()
	{
		return R.string.DisplayQuantium;
	}

	@Override
	public boolean supportsHistory()
	{
		return false;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String settings)
	{
		return TrackingUrlBuilder.build(delivery, position, true, false,
				new StringBuilder("http://track.quantiumsolutions.com/CentralTrackNTrace/GetStatusList?trackingNumber="));
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int position)
	{
		return "http://track.quantiumsolutions.com/CentralTrackNTrace/";
	}

	@Override
	public HashMap<String, String> getHeaders(final String deliveryId, final Delivery delivery, final int position)
	{
		// Every request carries the same fixed Referer pointing at the tracking home page; the
		// tracking number plays no part in it.
		return HeaderMapBuilder.build(1, "Referer", "http://track.quantiumsolutions.com/CentralTrackNTrace/");
	}

	@Override
	public void onResponse(final String html, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		final HtmlScanner scanner = new HtmlScanner(html);
		String dateString;
		String content;
		String location;
		String reason;

		// Parsing starts at the element marked "statusList", so that table cells earlier on the
		// page are not taken for events.
		scanner.skipTo("\"statusList\"");
		while (scanner.hasMore)
		{
			// Each row has four cells in a fixed order: content, date, location and reason. Every
			// search stops at "</table>", so a row can never read past the end of the table.
			content = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));
			// The date is not cleaned, unlike the other cells, and goes to the parser as it
			// stands.
			dateString = scanner.findBetween("<td>", "</td>", "</table>");
			location = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));
			reason = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));

			// The reason is joined to the content with " (" and ")" as wrappers. The date pattern
			// expects a day, a short month name, a 12-hour time with seconds and an AM/PM marker.
			addStatusParams(DateParser.parse("dd-MMM-yyyy hh:mm:ss a", dateString), TextUtils.joinWrapped(content, reason, " (", ")"), location, delivery.getId(), position, false, true);

			// Moves to the next row; once no "<tr" is found before "</table>", the loop ends.
			scanner.skipTo("<tr", "</table>");
		}
	}
}
