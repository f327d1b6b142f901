/*
 * Queries the tracking page with a form-style query string and reads its history table into
 * statuses. Each status has a date and a text but no location. onUrlDetected takes the
 * tracking_nos parameter from matching links as the tracking id.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import storage.TrackingNumbers;

import helpers.DateParser;
import helpers.TextUtils;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class HKRPost extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language)
	{
		// The tracking id is followed by a fixed Submit parameter in the query string.
		return "http://im.harpost.com/tracking.php?tracking_nos=" + TrackingNumbers.getTrackingId(delivery, position, true, false) + "&Submit=++%3E%3E++Enter+++";
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		final HtmlScanner s = new HtmlScanner(response);
		// The three markers lead past the history heading and the header row, whose last cell is
		// "Status", to the first data row.
		s.skipToAll(new String[] { "Tracking History", "Status</td>", "</tr>" });
		while (s.hasMore)
		{
			// Each row gives two styled cells, the date and then the status. "</table>" bounds
			// both searches, and the dates are day-level "yyyy-MM-dd" values with no time.
			final String date = s.findBetween("<td style='font-size:11px'>", "</td>", "</table>");
			final String status = TextUtils.clean(s.findBetween("<td style='font-size:11px'>", "</td>", "</table>"));
			addStatusParams(DateParser.parse("yyyy-MM-dd", date), status, null, delivery.getId(), position, false, true);
		}
	}

	@Override
	public int getId()
	{
		return R.string.HKRPost;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortHKRPost;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerHkrPostTextColor;
	}

	@Override
	public int getBackgroundColorId()
	{
		return android.R.color.white;
	}
	
	@Override
	public void onUrlDetected(final Delivery delivery, final String url)
	{
        if (url.contains("harpost.com") && url.contains("tracking_nos=")) {
            final String id = extractUrlParam(url, "tracking_nos", false);
            delivery.set(Delivery.TRACKING_ID, id);
        }
	}
}
