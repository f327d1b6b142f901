/*
 * Parses the tracking page in two passes over one scanner. The first pass turns each container
 * block inside the tracking grid into a status. The second pass rewinds and reads colon-separated
 * lines in the item details block as delivery details. onUrlDetected takes the track parameter
 * from matching links as the tracking id.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import storage.DeliveryDetailStore;
import storage.TrackingNumbers;

import helpers.DateParser;
import helpers.TextUtils;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Globegistics extends Provider
{
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public String getUrl(final Delivery delivery, final int position, final String language)
    {
    	return "https://globetrak.globegisticsinc.com/GgTracking.aspx?track=" + TrackingNumbers.getTrackingId(delivery, position, true, false);
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
    {
        final HtmlScanner s = new HtmlScanner(response);
        s.skipTo("tracking-grid\"");

        // Each status block starts at a "container" marker. "<script" bounds the loop, so it ends
        // before the page scripts.
        s.skipTo("container\">", "<script");
        while (s.hasMore)
        {
            // Each block yields status, location, date and time, read in that order.
            final String status = TextUtils.clean(s.findBetween("status\">", "</div>", "<script"));
            final String location = TextUtils.clean(s.findBetween("location\">", "</div>", "<script"));
            final String date = TextUtils.clean(s.findBetween("date\">", "</div>", "<script"));
            String time = TextUtils.clean(s.findBetween("time\">", "</div>", "<script"));

            // A block without a time is set to midnight, so the string still fits the 12-hour
            // pattern below.
            if (StringUtils.isEmpty(time)) time = "12:00 AM";
            // The pattern expects a full weekday name, a full month name, the day, a four-digit
            // year and a 12-hour time with AM/PM.
            addStatusParams(DateParser.parse("EEEEE, MMMMM d, yyyy h:mm a", date + " " + time),
                status, location, delivery.getId(), position, false, true);
            s.skipTo("container\">", "<script");
        }

        // Rewinding is needed because the status loop has already consumed the page up to its end.
        s.reset();
        final List<DeliveryDetail> details = DeliveryDetailStore.load(delivery.getId(), position, false);
        s.skipTo("<div class=\"item-details\">");
        while (s.hasMore)
        {
            // Splits each paragraph on colons and keeps only lines with exactly two non-empty
            // parts. "Weight: 2 kg" gives key "Weight" and value "2 kg". A value that contains
            // another colon, such as a time, is skipped.
            final String lines[] = StringUtils.split(s.findBetween("<p>", "</p>", "</div>"), ":");
            if ((lines != null) && (lines.length == 2) && !StringUtils.isAnyEmpty(lines[0], lines[1]))
            {
                final String key = TextUtils.clean(lines[0]);
                final String value = TextUtils.clean(lines[1]);
                // The key is the page's own label text, and the loaded list is passed so each
                // entry is merged against the stored details.
                addOrMergeDetail(DeliveryDetailStore.createFrom(delivery.getId(), position, key, value), delivery, details);
            }
        }
    }

    @Override
    public int getId()
    {
        return R.string.Globegistics;
    }

    @Override
    public int getAltId()
    {
        return R.string.ShortGlobegistics;
    }

    @Override
    public int getTextColorId()
    {
        return R.color.providerGlobegisticsTextColor;
    }

    @Override
    public int getBackgroundColorId()
    {
        return android.R.color.white;
    }
	
    @Override
    public void onUrlDetected(final Delivery delivery, final String url)
    {
    	if (url.contains("globegisticsinc.com") && url.contains("track=")) {
            final String id = extractUrlParam(url, "track", false);
            delivery.set(Delivery.TRACKING_ID, id);
        }
    }

}
