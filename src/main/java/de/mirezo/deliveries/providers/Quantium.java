package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.HashMap;

import rc.DateParser;
import rc.TextUtils;

import vc.HeaderMapBuilder;

import yc.ParseCallback;

import z1.HtmlScanner;

/**
 * Reads Quantium status rows from an HTML table; history is not supported.
 */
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
	public int getShortNameId()
	{
		return android.R.color.white;
	}

	@Override
	public int getDescriptionId()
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
		return vc.TrackingUrlBuilder.build(delivery, position, true, false,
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
		// The request carries the tracking home page as Referer.
		return HeaderMapBuilder.create(1, "Referer", "http://track.quantiumsolutions.com/CentralTrackNTrace/");
	}

	@Override
	public void onResponse(final String html, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		final HtmlScanner scanner = new HtmlScanner(html);
		String dateString;
		String content;
		String location;
		String reason;

		scanner.skipTo("\"statusList\"");
		while (scanner.found)
		{
			// Each row is read as four cells in a fixed order: content, date, location and reason.
			// Reordering these calls would mismatch the fields.
			content = TextUtils.cleanHtml(scanner.extract("<td>", "</td>", "</table>"));
			// The date cell is left uncleaned, because it is parsed directly with "dd-MMM-yyyy
			// hh:mm:ss a".
			dateString = scanner.extract("<td>", "</td>", "</table>");
			location = TextUtils.cleanHtml(scanner.extract("<td>", "</td>", "</table>"));
			reason = TextUtils.cleanHtml(scanner.extract("<td>", "</td>", "</table>"));

			// The reason is put in brackets after the content, for example "Delivered (Left at
			// door)".
			addStatusParams(DateParser.parse("dd-MMM-yyyy hh:mm:ss a", dateString), TextUtils.joinWithBrackets(content, reason, " (", ")"), location, delivery.getId(), position, false, true);

			scanner.skipTo("<tr", "</table>");
		}
	}
}
