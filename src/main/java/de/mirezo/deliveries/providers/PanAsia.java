/*
 * Tracks parcels by fetching an HTML tracking page for the delivery's number and scraping its
 * parcel blocks. onResponse walks the page with an HtmlScanner, builds one Status per block from a
 * date span and a text span, and then passes the whole list to addStatuses in a single call.
 * onUrlDetected copies the order_number parameter of a matching URL into the delivery as its
 * tracking ID.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;

import storage.StatusFactory;

import helpers.DateParser;
import helpers.TextUtils;

import parsing.HtmlScanner;

import tasks.ParseCallback;

import builders.TrackingUrlBuilder;

public class PanAsia extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId() {
		return R.string.DisplayPanAsia;
	}

	@Override
	public int getId() {
		return R.string.PanAsia;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerPanAsiaTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String emailLanguage) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("http://www.faryaa.com/user/index/package-refer/type/track?order_number="), "&button_search=Track");
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position,
						   final ParseCallback<?, ?, ?> parseCallback) {
		final HtmlScanner scanner = new HtmlScanner(response);
		final ArrayList<Status> statuses = new ArrayList<Status>();
		// Scanning starts after the two parcel-block markers are skipped in turn. The loop below
		// runs only while the scanner still reports more input.
		scanner.skipToAll(new String[]{"\"one-parcel\"", "one-parcel-b "});
		while (scanner.hasMore) {
			// Each search is bounded by "<script", so it cannot run past the results into page
			// scripts. The date is parsed with the loose pattern y-M-d H:m, which accepts a value
			// such as "2021-3-5 9:07".
			final String date = TextUtils.clean(scanner.findBetween("</i>", "</span>", "<script"));
			final Date dateParsed = DateParser.parse("y-M-d H:m", date);
			final String text = TextUtils.clean(scanner.findBetween("\">", "</span>", "<script"));
			statuses.add(StatusFactory.create(delivery.getId(), dateParsed, text, null, position));
			// Moves the scanner to the next paragraph tag, so the following iteration reads the
			// next parcel block.
			scanner.skipTo("<p");
		}
		addStatuses(statuses, true, false, true);
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if (url.contains("faryaa.com") && url.contains("order_number=")) {
			final String trackingId = extractUrlParam(url, "order_number", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}

}
