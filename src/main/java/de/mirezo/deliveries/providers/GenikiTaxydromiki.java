/*
 * Fetches the tracking page, Greek for a Greek app language and English otherwise, and turns each
 * checkpoint block into a status. A block holds a status, an optional location, a date and a time.
 * Each value is the text after the closing strong tag of its label. onUrlDetected accepts the
 * tracking id either as a "track" query parameter or as the path segment after "track/".
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import language.LanguageChecker;

import org.apache.commons.lang3.StringUtils;

import storage.TrackingNumbers;

import helpers.DateParser;
import helpers.TextUtils;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class GenikiTaxydromiki extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId()
	{
		return R.string.DisplayGenikiTaxydromiki;
	}
	
	@Override
	public String getUrl(final Delivery delivery, final int position, final String language)
	{
		return "https://www.taxydromiki.com/" + (LanguageChecker.isLanguage("el") ? "" : "en/") + "track/"
		        + TrackingNumbers.getTrackingId(delivery, position, true, false);
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		// Starts each div on its own line so that s.nextLine() returns one field at a time.
		final HtmlScanner s = new HtmlScanner(response.replace("<div", "\n<div"));
		// Every checkpoint starts at this marker. The loop stops once no further marker is found.
		s.skipTo("\"tracking-checkpoint");
		while (s.hasMore) {
            final String status = parseCheckpointField(s, "\"checkpoint-status\"");
            final String location;
            String date;
            // The line after the status decides the layout. A location line is followed by a date
            // field. Otherwise this line already holds the date and the location stays null.
            final String next = s.nextLine();
            if (next.contains("\"checkpoint-location\"")) {
                location = stripTags(next);
                date = parseCheckpointField(s, "\"checkpoint-date\"");
            } else {
                location = null;
                date = stripTags(next);
            }

            final String time = parseCheckpointField(s, "\"checkpoint-time\"");
            // Keeps only the text after the last comma, so a label such as a weekday in front of
            // the date is dropped and only the dd/MM/yyyy part remains.
            if (date.contains(",")) {
                date = StringUtils.substringAfterLast(date, ",").trim();
            }

			// A missing time becomes "00:00", so the combined string still fits the "dd/MM/yyyy
			// HH:mm" pattern.
			addStatusParams(DateParser.parse("dd/MM/yyyy HH:mm", date + " " + (StringUtils.isEmpty(time) ? "00:00" : time)), status, location, delivery.getId(), position, false, true);
            s.skipTo("\"tracking-checkpoint");
		}
	}

	@Override
	public int getId()
	{
		return R.string.GenikiTaxydromiki;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortGenikiTaxydromiki;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerGenikiTaxydromikiTextColor;
	}

	@Override
	public int getBackgroundColorId()
	{
		return android.R.color.white;
	}
	
	@Override
	public void onUrlDetected(final Delivery delivery, final String url)
	{
        if (StringUtils.containsAny(url, "taxydromiki.com", "taxydromiki.gr")) {
            // The query form "track=" is checked before the path form "track/"; a link containing
            // both uses the query value.
            if (url.contains("track=")) {
                final String id = extractUrlParam(url, "track", false);
                delivery.set(Delivery.TRACKING_ID, id);
            } else if (url.contains("track/")) {
                final String id = extractDecoded(url, "track/", "/", false);
                delivery.set(Delivery.TRACKING_ID, id);
            }
        }
	}

    public final String parseCheckpointField(final HtmlScanner scanner, final String field) {
        // The search runs from the field's class name to the closing div, so the label and value
        // of one field come back together.
        return stripTags(scanner.findBetween(field, "</div>"));
    }

    public final String stripTags(final String text) {
        // substringAfterLast returns "" when no "</strong>" is present, so a field without a label
        // yields empty text rather than the raw markup.
        return TextUtils.clean(StringUtils.substringAfterLast(text, "</strong>"));
    }
}
