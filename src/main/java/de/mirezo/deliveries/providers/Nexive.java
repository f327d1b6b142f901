/*
 * Parses an Italian-language tracking page fetched with the number in a 'b' query parameter,
 * reading the history panel into statuses added in one batch. isLookupAllowed restricts online
 * lookups to certain numbers, and onUrlDetected accepts links from three hosts.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import storage.TrackingNumbers;
import storage.StatusFactory;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

import org.apache.commons.lang3.StringUtils;

public class Nexive extends Provider {
	
	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();
	
	@Override
	public int getId() {
		return R.string.Nexive;
	}
	
	@Override
	public int getStringId() {
		return R.string.DisplayNexive;
	}
	
	@Override
	public int getAltId() {
		return R.string.ShortNexive;
	}
	
	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}
	
	@Override
	public int getBackgroundColorId() {
		return R.color.providerPostNlBackgroundColor;
	}
	
	@Override
	public boolean isAcs() {
		return true;
	}
	
	@Override
	public boolean isLookupAllowed(final Delivery delivery, final int position) {
		// Only numbers containing 'TNT' or 'STC' anywhere, not only at the start, are looked up.
		return StringUtils.containsAny(TrackingNumbers.getTrackingId(delivery, position, false, false), "TNT", "STC");
	}
	
	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("https://tracking.nexive.it/?b="));
	}
	
	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		final HtmlScanner scan = new HtmlScanner(response);
		final ArrayList<Status> statuses = new ArrayList<>();
		scan.skipTo("pnlHistory");
		scan.skipTo("stateDetail", "btnDettagli_Click");
		while (scan.hasMore) {
			String subInfo = null;
			final String info = TextUtils.clean(scan.skipTo("nx_title", "btnDettagli_Click"));
			// The line after the title is either a subtitle or, when it lacks the subtitle marker,
			// the location itself.
			String locInfo = scan.nextLine("btnDettagli_Click");
			if (StringUtils.contains(locInfo, "nx_subTitle")) {
				subInfo = TextUtils.clean(locInfo);
				// With a subtitle, the location comes from the next 'nx_text' element and the date
				// from the one after it; without one, the first 'nx_text' is the date.
				locInfo = TextUtils.clean(scan.skipTo("nx_text", "btnDettagli_Click"));
			} else {
				locInfo = TextUtils.clean(locInfo);
			}
			// Month names must be Italian words, since the pattern spells the month out and the
			// Italian locale is passed.
			final Date date = DateParser.parse("d MMMMM y, H:m", TextUtils.clean(scan.skipTo("nx_text", "btnDettagli_Click")), Locale.ITALY);
			// Wraps the subtitle in parentheses after the title.
			final String infoText = TextUtils.joinWrapped(info, subInfo, " (", ")");
			statuses.add(StatusFactory.create(delivery.getId(), date, infoText, locInfo, position));
			scan.skipTo("stateDetail", "btnDettagli_Click");
		}
		addStatuses(statuses, true, false, true);
	}
	
	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if ((StringUtils.containsAny(url, "formulacerta.it", "sistemacompleto.it", "nexive.it")) && url.contains("b=")) {
			final String tn = extractUrlParam(url, "b", false);
			delivery.set(Delivery.TRACKING_ID, tn);
		}
	}
	
}
