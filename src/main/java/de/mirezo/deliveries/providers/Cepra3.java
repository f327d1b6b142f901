/*
 * Tracks Cepra3 parcels through a JSF page in two requests. fetchBody loads the detail page, takes
 * its ViewState token and posts a partial AJAX form asking the page to render the consignment
 * process data. getHeaders marks that post as a Faces partial/ajax call with the detail page as
 * Referer. onResponse builds one status per table row of the returned fragment and adds them all
 * together in one addStatuses call.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.HeaderMapBuilder;
import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.network.HttpDefaults;

import parsing.HtmlScanner;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import storage.StatusFactory;

public class Cepra3 extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public String getUrl(final Delivery pDelivery, final int pDetailsId, final String pLanguage) {
		return TrackingUrlBuilder.build(pDelivery, pDetailsId, true, false,
				new StringBuilder("https://www.cepra3.com/tracking/anon/anondetail.seam?colliScanNumber="));
	}

	@Override
	public HashMap<String, String> getHeaders(final String pUrl, final Delivery pDelivery, final int pDetailsId) {
		// Capacity 3 matches the three headers: Faces-Request here plus the two put below.
		final HashMap<String, String> h = HeaderMapBuilder.build(3, "Faces-Request", "partial/ajax");
		// The Referer is the same detail URL; getUrl does not read the language, so null is
		// passed.
		h.put("Referer", getUrl(pDelivery, pDetailsId, null));
		h.put("X-Requested-With", "XMLHttpRequest");
		return h;
	}

	@Override
	public String fetchBody(final String pUrl, final RequestBody pRequest, final String pDeliveryId, final String pRequestId, final boolean pNoCache,
							final HashMap<String, String> pHeaders, final CookieJar pContext, final Delivery pDelivery, final int pDetailsId,
							final ParseCallback<?, ?, ?> pCallback) {
		// There is no cache here, so each fetch makes both requests. The first request is sent
		// with no body, no extra headers and caching not disabled.
		final String body = super.fetchBody(pUrl, null, pDeliveryId, pRequestId, false, null, pContext, pDelivery, pDetailsId, pCallback);
		if (StringUtils.isEmpty(body)) {
			return "";
		}
		// The token is the value attribute right after ViewState:0". Without it no post is made
		// and an empty body is returned.
		final String viewState = StringUtils.substringBetween(body, "ViewState:0\" value=\"", "\"");
		if (StringUtils.isEmpty(viewState)) {
			return "";
		}

		// The source, execute and render ids are fixed component ids of the page form. The token
		// is URL-encoded with TextUtils.encode because it goes into a form body.
		return super.fetchBody(pUrl, RequestBody.create(new StringBuilder(
				"javax.faces.partial.ajax=true" +
						"&javax.faces.source=contentForm%3Aj_idt228%3Aj_idt515" +
						"&javax.faces.partial.execute=contentForm%3Aj_idt228%3Aj_idt515" +
						"&javax.faces.partial.render=contentForm%3Aj_idt228%3AcurrentConsignmentProcessDataWrapper" +
						"&contentForm%3Aj_idt228%3Aj_idt515=contentForm%3Aj_idt228%3Aj_idt515" +

						// ViewState variable
						"&javax.faces.ViewState=").append(TextUtils.encode(viewState)).toString(),
				HttpDefaults.FORM), pDeliveryId, pRequestId, pNoCache, pHeaders, pContext, pDelivery, pDetailsId, pCallback);
	}

	@Override
	public int getId() {
		return R.string.Cepra3;
	}

	@Override
	public void onResponse(final String pHtml, final Delivery pDelivery, final int pDetailsId, final ParseCallback<?, ?, ?> pCallback) {
		final ArrayList<Status> statuses = new ArrayList<>();
		// Line breaks are inserted before every div, td and closing table tag before scanning.
		final HtmlScanner scan = new HtmlScanner(pHtml.replace("<div", "\n<div").replace("<td", "\n<td").replace("</table>", "\n</table>"));

		// Each row is located by the consignmentProcessTableColWide marker. The loop below moves
		// from marker to marker until the table ends.
		scan.skipTo("consignmentProcessTableColWide");
		while (scan.hasMore) {
			final String status = TextUtils.clean(scan.findBetween("px\">", "</label>", "</table>"));
			// The date is the text from the next "> up to the row end with tags stripped, parsed
			// as dd/MM/yyyy HH:mm.
			final String date = TextUtils.stripHtml(scan.findBetween("\">", "</td></tr>", "</table>"), true);
			final Date d = DateParser.parse("dd/MM/yyyy HH:mm", date);
			statuses.add(StatusFactory.create(pDelivery.getId(), d, status, null, pDetailsId));
			scan.skipTo("consignmentProcessTableColWide", "</table>");
		}
		// All rows are passed at once, so statuses are added together after the whole fragment was
		// read.
		addStatuses(statuses, true, false, true);
	}

	@Override
	public int getAltId() {
		return R.string.ShortCepra3;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.black;
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		if (pUrl.contains("cepra3.com")) {
			// colliScanNumber wins when both parameters appear; a Cepra3 link with neither leaves
			// the tracking id unchanged.
			if (pUrl.contains("colliScanNumber=")) {
				pDelivery.set(Delivery.TRACKING_ID, extractUrlParam(pUrl, "colliScanNumber", false));
			} else if (pUrl.contains("colliNumber=")) {
				pDelivery.set(Delivery.TRACKING_ID, extractUrlParam(pUrl, "colliNumber", false));
			}
		}
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}
}
