/*
 * Builds the tracking page URL from the delivery's tracking number, recovers that number from
 * pasted tracking links, and turns the returned HTML table into status entries. Parsing starts at
 * the tracking-info marker and reads one row per pass: a date cell, the text up to the status
 * cell, and a location cell, each search limited by the end of the table.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class InternationalBridge extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.InternationalBridge;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortInternationalBridge;
	}

	@Override
	public int getStringId()
	{
		return R.string.DisplayInternationalBridge;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerInternationalBridgeBackgroundColor;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerInternationalBridgeTextColor;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aPosition, final String aHtml)
	{
		return TrackingUrlBuilder.build(aDelivery, aPosition, true, false, new StringBuilder("https://www.myib.com/tracking/?tnum="));
	}

	@Override
	public void onUrlDetected(final Delivery aDelivery, final String aUrl)
	{
		// Both checks are needed, so only links to this site that carry the number parameter
		// overwrite the tracking id.
		if(aUrl.contains("myib.com") && aUrl.contains("tnum="))
		{
			final String trackingNumber = extractUrlParam(aUrl, "tnum", false);
			aDelivery.set(Delivery.TRACKING_ID, trackingNumber);
		}
	}

	@Override
	public void onResponse(final String aHtml, final Delivery aDelivery, final int aPosition, final ParseCallback<?, ?, ?> aParseCallback)
	{
		final HtmlScanner scanner = new HtmlScanner(aHtml);
		scanner.skipTo("<!-- Tracking info -->");
		while(scanner.hasMore)
		{
			final String time = scanner.findBetween("<td class=\"date-column\">", "</td>", "</table>");
			// Date cells are expected in year-month-day order with seconds.
			final Date parsedTime = DateParser.parse("yyyy-MM-dd HH:mm:ss", time);
			// The empty start marker reads from the current position up to the status cell, so the
			// text before that cell becomes the status description.
			final String data = TextUtils.clean(scanner.findBetween("", "<td class=\"box-recent-status\">", "</table>"));
			final String location = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));
			addStatusParams(parsedTime, data, location, aDelivery.getId(), aPosition, false, true);
			// Moving to the next row opening keeps each pass aligned to one row; with "</table>"
			// as the limit, the loop ends after the last row.
			scanner.skipTo("<tr", "</table>");
		}
	}
}
