/*
 * Tracks shipments on a site whose tracking page is fetched as HTML and read row by row, then
 * searched again for who received the parcel. getUrl and onUrlDetected mirror each other: the id
 * sits between track/ and a trailing slash.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.List;

import helpers.DateParser;
import helpers.TextUtils;

import org.apache.commons.lang3.StringUtils;

import builders.StatusAdder;
import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class EkartLog extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId()
	{
		return R.string.DisplayEkartLog;
	}

	@Override
	public String getUrl(final Delivery delivery, final int addInfo, final String urlType)
	{
		return TrackingUrlBuilder.build(delivery, addInfo, true, false, new StringBuilder("https://www.ekartlogistics.com/track/"), "/");
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int addInfo, final ParseCallback<?, ?, ?> callback)
	{
		final HtmlScanner scanner = new HtmlScanner(response);
		final List<Status> result = new ArrayList<>();
		scanner.skipTo("Tracking Details</h4>");

		while (scanner.hasMore)
		{
			String date, time, location, status;
			// Status and location share the same cell marker, so they are told apart only by
			// order.
			date = TextUtils.clean(scanner.findBetween("Date\">", "</td>", "</table>"));
			time = TextUtils.clean(scanner.findBetween("Time\">", "</td>", "</table>"));
			status = TextUtils.clean(scanner.findBetween("numeric\">", "</td>", "</table>"));
			location = TextUtils.clean(scanner.findBetween("numeric\">", "</td>", "</table>"));
			// A row without a time is given midnight so the 12-hour pattern still matches the
			// combined text.
			if (StringUtils.isEmpty(time))
			{
				time = "12:00 AM";
			}
			// The pattern has weekday, day, month name and time but no year field, so the parsed
			// date is passed through adjustYear.
			StatusAdder.add(delivery, DateParser.adjustYear(DateParser.parse("EEEEE d MMMMM hh:mm a", DateParser.normalizeDate(date) + " " + time)), status, location, addInfo, result);
			scanner.skipTo("<tr", "</table>");
		}

		addStatuses(result, true, false, true);
		// The row loop only ends once the scanner has run out, so it is reset before the recipient
		// marker is searched.
		scanner.reset();
		final String recipient = scanner.skipTo("data-title=\"Received By\"");
		if (StringUtils.isNotEmpty(recipient))
		{
			// When the text from skipTo holds no closing cell tag, the scanner's remainder is
			// appended before cleaning; an empty result adds no detail.
			final String newRecipient = TextUtils.clean(!StringUtils.contains(recipient, "</td>") ? recipient + " " + scanner.remainder() : recipient);
			if (StringUtils.isNotEmpty(newRecipient))
			{
				addDetail(R.string.Recipient, newRecipient, delivery, addInfo);
			}
		}
	}

	@Override
	public int getId()
	{
		return R.string.EkartLog;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortEkartLog;
	}

	@Override
	public int getTextColorId()
	{
		return android.R.color.white;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url)
	{
		if (url.contains("ekartlogistics.com") && url.contains("track/"))
		{
			final String trackingNumber = extractDecoded(url, "track/", "/", false);
			delivery.set(Delivery.TRACKING_ID, trackingNumber);
		}
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerEkartLogBackgroundColor;
	}

}
