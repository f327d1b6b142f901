/*
 * Scrapes the Purolator international tracking page, a QuickTrack HTML page searched by tracking
 * number, into status entries and an estimated delivery date. onResponse first normalises the
 * quoting of attributes, walks each "report-row-nd" row for date, time, description and location,
 * and adds the collected statuses in one batch. It then rescans the whole page from the start for
 * a delivery date.
 */
package de.mirezo.deliveries.providers;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;

import storage.TrackingNumbers;

import helpers.TextUtils;

import builders.DateStringBuilder;
import builders.StatusAdder;

import org.apache.commons.lang3.StringUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class PurolatorIntl extends Provider
{
	@Override
	public int getId()
	{
		return R.string.PurolatorIntl;
	}

	@Override
	public int getStringId()
	{
		return R.string.DisplayPurolatorIntl;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortPurolatorIntl;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerPurolatorBackgroundColor;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerPurolatorTextColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String settings)
	{
		return TrackingUrlBuilder.build(delivery, position, true, false,
				new StringBuilder("https://purolator.ts2000.net/Login/QuickTrack/?SearchOn=TrackingNumber&SearchFor=")) ;
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		// Collapses any run of quotes followed by optional spaces before ">" into a plain double
		// quote and ">". For example, class='mnw-70' > becomes class='mnw-70">, so that the
		// markers searched for below match whichever quoting the page uses.
		final HtmlScanner scanner = new HtmlScanner(response.replaceAll("[\"']+[\\s]*>", "\">"));

		String dateString;
		String timeString;
		String content;
		String location;
		Date date;

		final ArrayList<Status> statuses = new ArrayList<>();

		scanner.skipTo("report-row-nd");
		while (scanner.hasMore)
		{
			// The date and the time sit in two cells with the same class, so the same marker is
			// searched twice in a row: first for the date, then for the time.
			dateString = TextUtils.clean(scanner.findBetween("mnw-70\">", "</td>", "<!--"));
			timeString = TextUtils.clean(scanner.findBetween("mnw-70\">", "</td>", "<!--"));
			content = TextUtils.clean(scanner.findBetween("pad-5\">", "</td>", "<!--"));
			location = TextUtils.clean(scanner.findBetween("\">", "</td>", "<!--"));

			// A row without a time is given midnight, so that the string still matches the 12-hour
			// pattern with its AM/PM marker.
			if (StringUtils.isEmpty(timeString))
				timeString = "12:00 AM";

			date = DateStringBuilder.build(dateString, " ", timeString, "yyyy-MM-dd hh:mm a");
			// A lone comma or the bare carrier name carries no place, so it is dropped rather than
			// shown as a location.
			if (StringUtils.equalsAny(location, ",", "Purolator"))
				location = null;

			StatusAdder.add(delivery, date, content, location, position, statuses);
			scanner.skipTo("report-row-nd", "<!--");
		}

		// Statuses are gathered in a list and added in one call instead of one at a time.
		addStatuses(statuses, true, false, true);

		// The row loop leaves the scanner at the end, so it has to be reset before each search for
		// a date label.
		scanner.reset();
		// An updated delivery date takes precedence; the expected date is only looked up when no
		// updated date parses.
		final RelativeDate deliveryDate = parseRelativeDateUs("yyyy-MM-dd", TextUtils.clean(scanner.readAfter("Updated Delivery:")));
		if (deliveryDate == null)
		{
			scanner.reset();
			final RelativeDate deliveryDate2 = parseRelativeDateUs("yyyy-MM-dd", TextUtils.clean(scanner.readAfter("Expected Delivery:")));
			if (deliveryDate2 != null)
				TrackingNumbers.setEstimatedDate(delivery, position, deliveryDate2);
		}
		else
			TrackingNumbers.setEstimatedDate(delivery, position, deliveryDate);
	}
}
