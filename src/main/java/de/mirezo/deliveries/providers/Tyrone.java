/*
 * Scrapes an HTML tracking page. getUrl appends the tracking id to a fixed query URL, and
 * onResponse reads each row of the results table as three trackList cells holding date, location
 * and status, adding one status per row.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import tasks.ParseCallback;

import helpers.DateParser;
import helpers.TextUtils;

import parsing.HtmlScanner;

public class Tyrone extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public String getUrl(final Delivery delivery, final int action, final String extraInfo) {
        return builders.TrackingUrlBuilder.build(delivery, action, true, false, new StringBuilder("http://www.cntlexp.com/cgi-bin/GInfo.dll?EmmisTrack&w=zjtailun&cno="));
    }

    @Override
	public void onResponse(final String response, final Delivery delivery, final int action, final ParseCallback<?, ?, ?> cb) {
        // Odd and even row classes are collapsed to trackList so one marker matches every cell,
        // and each tag starting with t is moved to its own line for the scanner.
        String result = response.replaceAll("trackList(Odd|Even)+", "trackList");
        result = result.replace("><t", ">\n<t");
        final HtmlScanner html = new HtmlScanner(result);
        // Jumps to the results table and past its header row; the </div> bound keeps each search
        // inside that block.
        html.skipTo("oTHtable");
        html.skipTo("</tr>", "</div>");
        while (html.hasMore) {
            // Cells are read in fixed order date, location, status, each call moving the scanner
            // past the cell it read.
            String datetime = html.findBetween("trackList'>", "</td>", "</div>");
            final String location = TextUtils.clean(html.findBetween("trackList'>", "</td>", "</div>"));
            final String status = TextUtils.clean(html.findBetween("trackList'>", "</td>", "</div>"));
            while (datetime.contains("  ")) datetime = datetime.replace("  ", " ");
            addStatusParams(DateParser.parse("MM d yyyy h:mma", datetime), status, location, delivery.getId(), action, false, true);
            // Moves to the next row; the loop continues only while the scanner reports more input.
            html.skipTo("<tr", "</div>");
        }
    }

    @Override
    public int getId() {
        return R.string.Tyrone;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerTyroneBackgroundColor;
    }
}
