package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import rc.TextUtils;

import vc.DateStringBuilder;
import vc.TrackingUrlBuilder;

import pe.StringUtils;

import yc.ParseCallback;

import z1.HtmlScanner;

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
	public int getDescriptionColorId() {
		return android.R.color.white;
	}

	@Override
	public int getShortNameColorId() {
		return R.color.providerSelektvrachtBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return TrackingUrlBuilder.appendTrackingId(delivery, position, true, false,
				new StringBuilder("http://ms1.glimworm.com/seltt/servlet/track?svr=1&client=skt2012&ACTION=getshipment.list.merge.2&type=1&shipment="));
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int position) {
		return TrackingUrlBuilder.appendTrackingId(delivery, position, true, false, new StringBuilder("http://www.selektvracht.nl/track-and-trace.shtml?bcode="));
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> progressHandler) {
		// Runs of &nbsp; between tags become a newline, so the tags stay apart.
		final HtmlScanner s = new HtmlScanner(response.replaceAll(">(&nbsp;)*<", ">\n<"));
		s.seek("tracktrace-events");

		while (s.found) {
			final String dateString = s.extract("<span>", "</span>");
			// The hidden span holds the time followed by the location; they are split at its
			// "</span>".
			final String hidden = s.extract("<span class='hidden'>", "</div>");
			final String time = StringUtils.substringBefore(hidden, "</span>").trim();
			final String location = TextUtils.stripHtml(StringUtils.substringAfter(hidden, "</span>"));
			final String description = null;

			// Without a time the pattern is only "dd-MM yyyy"; with one, " HH:mm" is added, for
			// example "04-03 2019 15:20".
			final Date date = DateStringBuilder.build(dateString, " ", time, "dd-MM yyyy" + (StringUtils.isEmpty(time) ? "" : " HH:mm"));
			addStatusParams(date, location, description, delivery.getId(), position, false, true);

			// There is no end marker, so the search for "<div>" may run past the event list.
			s.seek("<div>");
		}
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if (url.contains("selektvracht.nl") && url.contains("bcode=")) {
			final String trackingId = buildParamString(url, "bcode", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}

}
