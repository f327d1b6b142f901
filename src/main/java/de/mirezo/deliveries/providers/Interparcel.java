/*
 * Tracks parcels on the UK tracking site by appending the number to the tracking path, and
 * recognises pasted links in either query or path form. The response is cut to the part after the
 * tracking panel marker. Each table row then gives date, time, location and status; these are
 * gathered in a list and added together. The same scanner is then reset twice to pull the service
 * and recipient texts from fixed inline styles, merging them into the details already stored for
 * this delivery and position.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import storage.DeliveryDetailStore;
import storage.StatusFactory;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Interparcel extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.Interparcel;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortInterparcel;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerInterparcelBackgroundColor;
	}

	@Override
	public int getTextColorId()
	{
		return android.R.color.white;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aPosition, final String aHtml)
	{
		return TrackingUrlBuilder.build(aDelivery, aPosition, true, false, new StringBuilder("https://uk.interparcel.com/tracking/"));
	}

	@Override
	public void onUrlDetected(final Delivery aDelivery, final String aUrl)
	{
		if(aUrl.contains("interparcel.com"))
		{
			// The query form is checked first; the path form reads the segment between "tracking/"
			// and the next slash.
			if(aUrl.contains("trackno="))
			{
				final String trackingNumber = extractUrlParam(aUrl, "trackno", false);
				aDelivery.set(Delivery.TRACKING_ID, trackingNumber);
			}
			else if(aUrl.contains("tracking/"))
			{
				final String trackingNumber = extractDecoded(aUrl, "tracking/", "/", false);
				aDelivery.set(Delivery.TRACKING_ID, trackingNumber);
			}
		}
	}

	@Override
	public void onResponse(final String aHtml, final Delivery aDelivery, final int aPosition, final ParseCallback<?, ?, ?> aParseCallback)
	{
		// StringUtils.substringAfter returns an empty string when the marker is missing, so the
		// scanner then has nothing to read.
		final HtmlScanner scanner = new HtmlScanner(StringUtils.substringAfter(aHtml, "trackingPanel"));
		final ArrayList<Status> statuses = new ArrayList<Status>();

		// Status table
		scanner.skipTo("</tr>");
		scanner.skipTo("<tr", "</table>");
		while(scanner.hasMore)
		{
			final String date = DateParser.normalizeDate(scanner.findBetween("\">", "</td>", "</table>"));
			final String time = scanner.findBetween("\">", "</td>", "</table>");

			final String location = TextUtils.clean(scanner.findBetween("\">", "</td>", "</table>"));
			final String status = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));

			// The pattern has weekday, day and month but no year, so DateParser.adjustYear is
			// applied to the parsed value before the status is built.
			final Date parsedTime = DateParser.parse("EEE dd MMM HH:mm", date + " " + time);
			statuses.add(StatusFactory.create(aDelivery.getId(), DateParser.adjustYear(parsedTime), status, location, aPosition));

			scanner.skipTo("<tr", "</table>");
		}
		addStatuses(statuses, true, false, true);

		// Other delivery details
		final List<DeliveryDetail> details = DeliveryDetailStore.load(aDelivery.getId(), aPosition, false);
		// The status loop has consumed the scanner, so it must be rewound before searching for the
		// header details, which are limited by the first "<table".
		scanner.reset();
		final String service = TextUtils.stripHtml(scanner.findBetween("<div style=\"display: table-cell; " +
				"text-align: left; vertical-align: middle;\">", "</div>", "<table"), true);
		addOrMergeDetail(DeliveryDetailStore.create(aDelivery.getId(), aPosition,
				R.string.Service, service), aDelivery, details);

		scanner.reset();
		final String recipient = TextUtils.stripHtml(scanner.findBetween("<span style='color: #007dc6; font-size: inherit'>", "</span>", "<table"), true);
		addOrMergeDetail(DeliveryDetailStore.create(aDelivery.getId(), aPosition,
				R.string.Recipient, recipient), aDelivery, details);
	}
}
