package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;

import java.util.List;

import oc.DeliveryDetailStore;
import oc.TrackingNumbers;

import rc.DateParser;
import rc.TextUtils;

import yc.ParseCallback;

import z1.HtmlScanner;

public class Globegistics extends Provider
{
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public String getUrl(final Delivery delivery, final int position, final String language)
    {
    	return "https://globetrak.globegisticsinc.com/GgTracking.aspx?track=" + TrackingNumbers.getOrderIdValue(delivery, position, true, false);
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
    {
        final HtmlScanner s = new HtmlScanner(response);
        s.skipTo("tracking-grid\"");

        s.skipTo("container\">", "<script");
        while (s.hasMore)
        {
            final String status = TextUtils.stripTags(s.extract("status\">", "</div>", "<script"));
            final String location = TextUtils.stripTags(s.extract("location\">", "</div>", "<script"));
            final String date = TextUtils.stripTags(s.extract("date\">", "</div>", "<script"));
            String time = TextUtils.stripTags(s.extract("time\">", "</div>", "<script"));

            // A missing time defaults to midnight so the date-and-time pattern still parses.
            if (pe.b_2.r(time)) time = "12:00 AM";
            // The pattern takes full weekday and month names, as in "Monday, March 4, 2019 3:05
            // PM".
            addStatusParams(DateParser.parse("EEEEE, MMMMM d, yyyy h:mm a", date + " " + time),
                status, location, delivery.getId(), position, false, true);
            s.skipTo("container\">", "<script");
        }

        // Rescans from the start, because the item details come after the whole tracking grid.
        s.reset();
        final List<DeliveryDetail> details = DeliveryDetailStore.load(delivery.getId(), position, false);
        s.skipTo("<div class=\"item-details\">");
        while (s.hasMore)
        {
            final String lines[] = pe.b_2.G(s.extract("<p>", "</p>", "</div>"), ":");
            // Keeps only lines that split into exactly one key and one value, skipping lines with
            // more colons or none.
            if ((lines != null) && (lines.length == 2) && !pe.b_2.q(lines[0], lines[1]))
            {
                final String key = TextUtils.stripTags(lines[0]);
                final String value = TextUtils.stripTags(lines[1]);
                addOrMergeDetail(DeliveryDetailStore.createKeyValue(delivery.getId(), position, key, value), delivery, details);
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
    public int getDescriptionId()
    {
        return R.color.providerGlobegisticsTextColor;
    }

    @Override
    public int getShortNameId()
    {
        return android.R.color.white;
    }
	
    @Override
    public void onUrlDetected(final Delivery delivery, final String url)
    {
    	if (url.contains("globegisticsinc.com") && url.contains("track=")) {
            final String id = buildParamString(url, "track", false);
            delivery.set(Delivery.TRACKING_ID, id);
        }
    }

}
