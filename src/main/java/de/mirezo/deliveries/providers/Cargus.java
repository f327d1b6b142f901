/*
 * Tracks Cargus shipments on a page that needs a form postback. fetchBody first loads the page,
 * collects its hidden form inputs into a query string and caches it with a timestamp. It then
 * posts that string together with fixed asynchronous-postback fields and the tracking number.
 * getHeaders marks the post as a partial AJAX update, and onResponse reads each event's bold date
 * and text from the TraceBox block.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import parsing.HtmlScanner;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import storage.TrackingNumbers;

public class Cargus extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.Cargus;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayCargus;
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pDetailsId, final String pLanguage) {
		return TrackingUrlBuilder.build(pDelivery, pDetailsId, true, false,
				new StringBuilder("https://app.urgentcargus.ro/Private/Tracking.aspx?CodBara="));
	}

	@Override
	public HashMap<String, String> getHeaders(final String pUrl, final Delivery pDelivery, final int pDetailsId) {
		// Capacity 2 matches the two headers put below.
		final HashMap<String, String> h = new HashMap<>(2);
		h.put("X-MicrosoftAjax", "Delta=true");
		h.put("X-Requested-With", "XMLHttpRequest");
		return h;
	}

	@Override
	public String fetchBody(final String pUrl, final RequestBody pRequest, final String pDeliveryId, final String pRequestId, final boolean pNoCache,
							final HashMap<String, String> pHeaders, final CookieJar pContext, final Delivery pDelivery, final int pDetailsId,
							final ParseCallback<?, ?, ?> pCallback) {
		// While isCacheValid holds, the cached hidden-field query is reused and the first request
		// is skipped. responseTime is set only after a non-empty query was built.
		if (!isCacheValid()) {
			// The first request is sent with no body, no extra headers and caching not disabled,
			// and pNoCache and pHeaders are kept for the post.
			final String body = super.fetchBody(pUrl, pRequest, pDeliveryId, pRequestId, false, null, pContext, pDelivery, pDetailsId, pCallback);
			// Both an empty page and a form without hidden inputs return an empty body instead of
			// posting.
			if (StringUtils.isEmpty(body)) {
				return "";
			}
			responseBody = buildFormQuery(new HtmlScanner(body), "<form", "<input type=\"hidden\"", "/>", true, false, "</form>");
			if (StringUtils.isEmpty(responseBody)) {
				return "";
			}
			responseTime = System.currentTimeMillis();
		}
		// The cached hidden fields come first, then URL-encoded control values that trigger the
		// tracking button, and last the tracking number in the serie_awb field.
		return super.fetchBody(pUrl, RequestBody.create(responseBody +
				// Form values
				"&ctl00%24ScriptManager=ctl00%24PrivateMainContent%24pnl_box_tracking%7Cctl00%24PrivateMainContent%24awb_tracking" +
				"&__LASTFOCUS=&__EVENTTARGET=&__EVENTARGUMENT=&__ASYNCPOST=true" + "&ctl00%24PrivateMainContent%24awb_tracking=Afiseaza%20AWB" +
				"&ctl00%24UserName=&ctl00%24Password=" +
				// Tracking number
				"&ctl00%24PrivateMainContent%24serie_awb=" + TrackingNumbers.getTrackingId(pDelivery, pDetailsId, true, false),
				HttpDefaults.FORM), pDeliveryId, pRequestId, pNoCache, pHeaders, pContext, pDelivery, pDetailsId, pCallback);
	}

	@Override
	public void onResponse(final String pHtml, final Delivery pDelivery, final int pDetailsId, final ParseCallback<?, ?, ?> pCallback) {
		// A line break is inserted between each pair of adjacent tags before scanning.
		final HtmlScanner scan = new HtmlScanner(pHtml.replace("><", ">\n<"));
		scan.skipTo("TraceBox");
		scan.skipTo("<span class='name'>");
		while (scan.hasMore) {
			final String eventDate = scan.findBetween("<b>", "</b>", "</div>");
			// The description starts after the line break inside the event's span, and both
			// searches stop at the event's closing div.
			final String eventDescription = TextUtils.clean(scan.findBetween("<br>", "</span>", "</div>"));
			final Date date = DateParser.parse("d.M.y H:m", eventDate);
			// An event with this fixed message is not stored, so only real events become statuses.
			if (!eventDescription.equals("Nu exista informatii despre aceasta expediere")) {
				addStatusParams(date, eventDescription, null, pDelivery.getId(), pDetailsId, false, true);
			}
			// Looking for the next name span only up to </div> moves the scanner to the following
			// event.
			scan.skipTo("<span class='name'>", "</div>");
		}
	}

	@Override
	public int getTextColorId() {
		return R.color.providerCargusTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}
}
