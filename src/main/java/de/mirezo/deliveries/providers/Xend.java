/*
 * Tracks shipments with a POST whose JSON reply wraps an HTML fragment. getRequestBody builds a
 * form with a millisecond timestamp and a URL-encoded JSON parameter, {"TrackThis":"…"}, closed by
 * the suffix passed to TrackingUrlBuilder. onResponse takes the "c" string of the first c_js
 * element, scans it for title and date pairs, and adds all statuses in one batch.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.ArrayList;
import java.util.Date;

import storage.StatusFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Xend extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.Xend;
	}

	@Override
	public int getBackgroundColorId() {
		// The background color is white here, so getTextColorId uses the provider's text color
		// instead of white.
		return android.R.color.white;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerXendTextColor;
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		// Unlike several sibling providers, this uses && and extracts only the "waybill"
		// parameter.
		if (pUrl.contains("xend.com.ph") && pUrl.contains("waybill=")) {
			final String trackingNumber = extractUrlParam(pUrl, "waybill", false);
			pDelivery.set(Delivery.TRACKING_ID, trackingNumber);
		}
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pDeliveryIndex, final String pStartText) {
		return TrackingUrlBuilder.build(pDelivery, pDeliveryIndex, true, false,
				new StringBuilder("http://tracker.xend.com.ph/?waybill="));
	}

	@Override
	public RequestBody getRequestBody(final Delivery pDelivery, final int pDeliveryIndex, final String pStartText) {
		// "%7B%22TrackThis%22%3A%22" is the percent-encoded opening {"TrackThis":" and the suffix
		// "%22%7D" closes it with "}, so the tracking number sits between them.
		final StringBuilder body = new StringBuilder("c_js=request&i=");
		// The timestamp differs on each call, so two requests for the same shipment never send
		// identical bodies.
		body.append(System.currentTimeMillis()).append("&c=app&m=trackNow&p=%7B%22TrackThis%22%3A%22");
		return RequestBody.create(TrackingUrlBuilder.build(pDelivery, pDeliveryIndex, true, false, body, "%22%7D"), HttpDefaults.FORM);
	}

	@Override
	public void onResponse(final String pHtml, final Delivery pDelivery, final int pDeliveryIndex,
			final ParseCallback<?, ?, ?> pCallback) {
		try {
			final JSONObject json = new JSONObject(pHtml);
			final JSONArray jsonArray = json.getJSONArray("c_js");

			// An empty c_js array ends parsing without calling addStatuses.
			if (jsonArray.length() == 0) {
				return;
			}

			// Only the first element's "c" field is used; getString throws if it is absent, and
			// the catch below logs it.
			final String content = jsonArray.getJSONObject(0).getString("c");
			final HtmlScanner scanner = new HtmlScanner(content);
			final ArrayList<Status> result = new ArrayList<>();

			while (scanner.hasMore) {
				// Each pass reads a title and then the next date, so they must alternate in the
				// fragment; the date pattern "MMM d, y" expects e.g. an abbreviated month, day,
				// comma and year.
				final String statusText = TextUtils.clean(scanner.findBetween("'title'>", "</"));
				final Date date = DateParser.parse("MMM d, y", scanner.findBetween("date'>", "</"));
				result.add(StatusFactory.create(pDelivery.getId(), date, statusText, null, pDeliveryIndex));
			}

			// Because this call follows the loop, a JSONException anywhere adds none of the
			// statuses.
			addStatuses(result, true, false, true);
		} catch (JSONException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}
}
