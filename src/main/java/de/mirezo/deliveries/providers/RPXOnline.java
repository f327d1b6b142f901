/*
 * Scrapes the RPX Online tracking page into status entries. getUrl picks the site's domain from
 * the device language, and onResponse walks each trace row for date, activity, location and
 * comment. onUrlDetected reads the number back out of the sid parameter.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Locale;

import storage.TrackingNumbers;

import helpers.DateParser;
import helpers.TextUtils;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class RPXOnline extends Provider
{

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.RPXOnline;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortRPXOnline;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerRpxOnlineBackgroundColor;
	}

	@Override
	public int getTextColorId()
	{
		return android.R.color.white;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String settings)
	{
		final String language = Locale.getDefault().getLanguage();
		return String.format("http://rpxonline.%s/index.php?option=com_track&view=tracking&sid=%s", !"fr".equals(language) ? "co.uk" : language, TrackingNumbers.getTrackingId(delivery, position, true, false));
	}

	@Override
	public void onResponse(final String html, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		final HtmlScanner scanner = new HtmlScanner(html);
		String dateString;
		String tracking1;
		String tracking2;
		String location;
		String status;

		scanner.skipTo("trackingTrace");
		// Jumps to the first row inside the trace section; if none appears before
		// "content-bottom", the loop below never runs.
		scanner.skipTo("row1", "content-bottom");

		while (scanner.hasMore)
		{
			dateString = scanner.findBetween("tc_date\">", "</div>", "content-bottom");
			tracking1 = TextUtils.clean(scanner.findBetween("tc_activity\">", "</div>", "content-bottom"));
			location = TextUtils.clean(scanner.findBetween("tc_location\">", "</div>", "content-bottom"));
			// The comment is read with readAfter, not findBetween, and is the last field read in
			// each row.
			tracking2 = TextUtils.clean(scanner.readAfter("tc_comment\">", "content-bottom"));
			// The order is the reverse of most providers: the comment leads, and the activity
			// follows in parentheses.
			status = TextUtils.joinWrapped(tracking2, tracking1, " (", ")");

			addStatusParams(DateParser.parse("MMM dd, yyyy HH:mm", dateString), status, location, delivery.getId(), position, false, true);

			// "row" matches the start of the next row marker; the search stops at
			// "content-bottom", which ends the loop.
			scanner.skipTo("row", "content-bottom");
		}
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url)
	{
		// Only links that carry a sid parameter can give a tracking number.
		if (url.contains("rpxonline.") && url.contains("sid="))
		{
			final String trackingId = extractUrlParam(url, "sid", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}
}
