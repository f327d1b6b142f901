/*
 * Fetches a tracking detail page in Czech or English, depending on whether the app language is
 * Czech, and parses its history grid into statuses. onResponse runs the same language check to
 * choose its date format, so the page language and the parser stay matched. onUrlDetected takes
 * the id parameter from matching links and stores it as the tracking id.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import language.LanguageChecker;

import storage.TrackingNumbers;

import helpers.DateParser;
import helpers.TextUtils;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Geis extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId()
	{
		return R.string.DisplayGeis;
	}
	
	@Override
	public String getUrl(final Delivery delivery, final int position, final String language)
	{
            return "http://tt.geis.cz/TrackAndTrace/ZasilkaDetail.aspx?lang="
                    + (LanguageChecker.isLanguage("cs") ? "CS" : "EN") + "&country=CS&id="
                    + TrackingNumbers.getTrackingId(delivery, position, true, false);
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		// Tracking
		final String cleared = response.replaceAll("<td>[\\s]+", "<td>").replaceAll("[\\s]+</td>", "</td>").replace("><t", ">\n<t");
		final HtmlScanner s = new HtmlScanner(cleared);

        // Czech pages use a day-first dotted date with a 24-hour time. English pages use a
        // month-first slashed date with a 12-hour time and an AM/PM marker.
        final String format = LanguageChecker.isLanguage("cs") ? "dd. MM. yyyy H:mm" : "MM/dd/yyyy h:mm a";
        s.skipTo("grdHistory");
        // Moving past the first row end skips the header row. If the grid has no rows, "</table>"
        // stops the scan.
        s.skipTo("</tr>", "</table>");
        while (s.hasMore) {
            // Each row yields five cells in order: date, time, location, status and reason. Every
            // search is bounded by "</table>".
            final String date = s.findBetween("<td>", "</td>", "</table>");
            final String time = s.findBetween("<td>", "</td>", "</table>");
            final String location = TextUtils.clean(s.findBetween("<td>", "</td>", "</table>"));
            final String status = TextUtils.clean(s.findBetween("<td>", "</td>", "</table>"));
            final String reason = TextUtils.clean(s.findBetween("<td>", "</td>", "</table>"));
            // The reason is wrapped in parentheses after the status, so status "A" with reason "B"
            // becomes "A (B)".
            addStatusParams(DateParser.parse(format, date + " " + time),
                    TextUtils.joinWrapped(status, reason, " (", ")"), location,
                    delivery.getId(), position, false, true);
            // Advances to the next row start, or ends the loop at the table end.
            s.skipTo("<tr", "</table>");
        }
	}

	@Override
	public int getId()
	{
		return R.string.Geis;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerGeisTextColor;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerGeisBackgroundColor;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url)
	{
		if (url.contains("geis.cz") && url.contains("id=")) {
            final String id = extractUrlParam(url, "id", false);
            delivery.set(Delivery.TRACKING_ID, id);
        }
	}
}
