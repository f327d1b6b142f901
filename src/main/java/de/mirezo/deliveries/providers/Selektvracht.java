/*
 * Tracks Selektvracht shipments. getUrl queries a tracking servlet whose HTML onResponse parses.
 * getUrlDefault returns the carrier's public track-and-trace page for the same delivery. Each
 * event yields a date, an optional time and a location. onUrlDetected takes the barcode back out
 * of a visited page URL.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import helpers.TextUtils;

import builders.DateStringBuilder;
import builders.TrackingUrlBuilder;

import org.apache.commons.lang3.StringUtils;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Selektvracht extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.Selektvracht;
	}

	@Override
	public int getAltId() {
		return R.string.ShortSelektvracht;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerSelektvrachtBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return TrackingUrlBuilder.build(delivery, position, true, false,
				new StringBuilder("http://ms1.glimworm.com/seltt/servlet/track?svr=1&client=skt2012&ACTION=getshipment.list.merge.2&type=1&shipment="));
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int position) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("http://www.selektvracht.nl/track-and-trace.shtml?bcode="));
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> progressHandler) {
		// Runs of &nbsp; between tags become a newline, so the tags stay apart.
		final HtmlScanner s = new HtmlScanner(response.replaceAll(">(&nbsp;)*<", ">\n<"));
		s.skipTo("tracktrace-events");

		while (s.hasMore) {
			// The first span holds the date. The hidden span after it holds the time, and the text
			// after its closing tag, up to the end of the div, holds the location.
			final String dateString = s.findBetween("<span>", "</span>");
			final String hidden = s.findBetween("<span class='hidden'>", "</div>");
			final String time = StringUtils.substringBefore(hidden, "</span>").trim();
			final String location = TextUtils.clean(StringUtils.substringAfter(hidden, "</span>"));
			final String description = null;

			// The pattern gains " HH:mm" only when a time is present, so a blank time is parsed
			// with "dd-MM yyyy" alone.
			final Date date = DateStringBuilder.build(dateString, " ", time, "dd-MM yyyy" + (StringUtils.isEmpty(time) ? "" : " HH:mm"));
			addStatusParams(date, location, description, delivery.getId(), position, false, true);

			// The next event is looked for from the following "<div>".
			s.skipTo("<div>");
		}
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// Only URLs that contain both "selektvracht.nl" and "bcode=" are used, and the bcode value
		// becomes the tracking ID.
		if (url.contains("selektvracht.nl") && url.contains("bcode=")) {
			final String trackingId = extractUrlParam(url, "bcode", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}

}
