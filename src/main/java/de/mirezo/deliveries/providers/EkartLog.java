package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.List;

import rc.DateParser;
import rc.TextUtils;

import vc.DeliveryUrlBuilderWithSuffix;
import vc.StatusAdder;

import yc.ParseCallback;

import z1.HtmlScanner;

/**
 * Tracking provider for Ekart pages that are addressed by path; the tracking number is placed
 * between "track/" and a trailing "/".
 */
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
		return DeliveryUrlBuilderWithSuffix.buildUrlWithAppendix(delivery, addInfo, true, false, new StringBuilder("https://www.ekartlogistics.com/track/"), "/");
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int addInfo, final ParseCallback<?, ?, ?> callback)
	{
		final HtmlScanner scanner = new HtmlScanner(response);
		final List<Status> result = new ArrayList<>();
		scanner.skipTo("Tracking Details</h4>");

		while (scanner.found)
		{
			String date, time, location, status;
			date = TextUtils.cleanText(scanner.extract("Date\">", "</td>", "</table>"));
			time = TextUtils.cleanText(scanner.extract("Time\">", "</td>", "</table>"));
			status = TextUtils.cleanText(scanner.extract("numeric\">", "</td>", "</table>"));
			location = TextUtils.cleanText(scanner.extract("numeric\">", "</td>", "</table>"));
			// Rows with no time are stamped at midnight so that the date still parses.
			if (pe.b_2.r(time))
			{
				time = "12:00 AM";
			}
			// The format has no year; adjustDate is applied to the parsed date afterwards.
			StatusAdder.addStatus(delivery, DateParser.adjustDate(DateParser.parseDate("EEEEE d MMMMM hh:mm a", DateParser.normalizeDate(date) + " " + time)), location, status, addInfo, result);
			scanner.skipTo("<tr", "</table>");
		}

		addStatuses(result, true, false, true);
		// The reset allows the recipient to be found anywhere in the page, independent of where
		// the status loop stopped.
		scanner.reset();
		final String recipient = scanner.skipTo("data-title=\"Received By\"");
		if (pe.b_2.u(recipient))
		{
			// If no "</td>" appears in the text skipped up to the marker, the rest of the page is
			// appended before cleaning.
			final String newRecipient = TextUtils.cleanText(!pe.b_2.b(recipient, "</td>") ? recipient + " " + scanner.remainder() : recipient);
			if (pe.b_2.u(newRecipient))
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
	public int getDescriptionId()
	{
		return android.R.color.white;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url)
	{
		if (url.contains("ekartlogistics.com") && url.contains("track/"))
		{
			final String trackingNumber = joinParams(url, "track/", "/", false);
			delivery.set(Delivery.TRACKING_ID, trackingNumber);
		}
	}

	@Override
	public int getShortNameId()
	{
		return R.color.providerEkartLogBackgroundColor;
	}

}
