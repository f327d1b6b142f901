/*
 * Fetches the docket details page and turns each row of its tracking table into a status with a
 * date, a location and a description. The rows are collected into one list and added together.
 * onUrlDetected takes the docno parameter from matching links as the tracking id.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;

import storage.StatusFactory;
import storage.TrackingNumbers;

import helpers.DateParser;
import helpers.TextUtils;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Gojavas extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();
	
	@Override
	public String getUrl(final Delivery delivery, final int position, final String language)
	{
		return "http://www.gojavas.com/docket_details.php?pop=docno&docno=" + TrackingNumbers.getTrackingId(delivery, position, true, false);
	}
	
	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		final ArrayList<Status> status = new ArrayList<>();
		// Starts every tag beginning with "<d" on a new line after another tag, so each div is
		// scanned on its own line.
		final HtmlScanner s = new HtmlScanner(response.replace("><d", ">\n<d"));
        // Scanning starts only after both markers are found, which skips the page content before
        // the table body.
        s.skipToAll(new String[] { "\"tab-content\"", "\"tbody\"" });
		while(s.hasMore)
		{
			// Each row holds three col-md-4 divs in order: date, location and description.
			// "<table>" bounds every search and ends the loop.
			final String date = s.findBetween("<div class=\"col-md-4\">", "</div>", "<table>");
			final String loc = TextUtils.clean(s.findBetween("<div class=\"col-md-4\">", "</div>", "<table>"));
			final String desc = TextUtils.clean(s.findBetween("<div class=\"col-md-4\">", "</div>", "<table>"));
			// Only a day-level date is shown, so each status carries no time of day.
			final Date d = DateParser.parse("dd/MM/yyyy", date);
			status.add(StatusFactory.create(delivery.getId(), d, desc, loc, position));
            // Moves to the next row, or ends the loop when "<table>" comes first.
            s.skipTo("\"row\"", "<table>");
		}
		
		addStatuses(status, true, false, true);
	}

	@Override
	public int getId()
	{
		return R.string.Gojavas;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortGojavas;
	}
	
	@Override
	public int getTextColorId()
	{
		return R.color.providerGojavasTextColor;
	}
	
	@Override
	public int getBackgroundColorId()
	{
		return android.R.color.white;
	}
	
	@Override
	public void onUrlDetected(final Delivery delivery, final String url)
	{
        if (url.contains("gojavas.com") && url.contains("docno=")) {
            final String id = extractUrlParam(url, "docno", false);
            delivery.set(Delivery.TRACKING_ID, id);
        }
	}
	
}
