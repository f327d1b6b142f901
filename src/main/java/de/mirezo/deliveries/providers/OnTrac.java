/*
 * Tracks shipments in two HTTP steps and turns the JSON answer into details and statuses. getUrl
 * builds a summary query, and fetchBody sends it. fetchBody then reads the run data of the first
 * result, fetches the details document and returns it, and onResponse parses that document.
 * onResponse first stores service, sender, recipient, notice, dimensions and weight from RunInfo,
 * giving every merge the same detail list, loaded once. It then adds one status for each entry in
 * OnTracEvents.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;

import json.JsonUtils;

import java.util.HashMap;
import java.util.List;

import storage.DeliveryDetailStore;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

public class OnTrac extends Provider {

	/**
	 * Android looks up a static field with exactly this name when it rebuilds a Parcelable.
	 */
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	/**
	 * This summary endpoint is requested first by fetchBody, which uses its answer only to build
	 * the details URL, so onResponse never receives the summary itself.
	 */
	@Override
	public String getUrl(final Delivery delivery, final int type, final String newId) {
		return TrackingUrlBuilder.build(delivery, type, true, false, new StringBuilder("https://www.ontrac.com/services/api/TrackingSummaryByTrackingNumbers/V1/?tracking="));
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int type, final ParseCallback<?, ?, ?> callback) {
		try {
			final JSONObject json = new JSONObject(response);
			final JSONObject runInfo = json.optJSONObject("RunInfo");
			if (runInfo != null) {
				// The stored details are loaded once and the same list is handed to every
				// addOrMergeDetail call below.
				final List<DeliveryDetail> details = DeliveryDetailStore.load(delivery.getId(), type, false);
				String detail;

				detail = TextUtils.stripHtml(JsonUtils.getString(runInfo, "Service"), true);
				addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), type, R.string.Service, detail), delivery, details);

				// Only the zip and location fields are passed, and the other address parts stay
				// null.
				detail = formatAddressNoState(null, null, null, TextUtils.stripHtml(JsonUtils.getString(runInfo, "OriginationZip"), true), TextUtils.stripHtml(JsonUtils.getString(runInfo, "FromLocation"), true), null);
				addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), type, R.string.Sender, detail), delivery, details);

				detail = formatAddressNoState(null, null, null, TextUtils.stripHtml(JsonUtils.getString(runInfo, "DestinationZip"), true), TextUtils.stripHtml(JsonUtils.getString(runInfo, "ToLocation"), true), null);
				addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), type, R.string.Recipient, detail), delivery, details);

				// DeliveredPODAndDescriptionText takes precedence, and POD is used only when that
				// text is empty.
				String notice = JsonUtils.getString(runInfo, "DeliveredPODAndDescriptionText");
				if (StringUtils.isEmpty(notice)) notice = JsonUtils.getString(runInfo, "POD");
				detail = TextUtils.stripHtml(notice, true);
				addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), type, R.string.Notice, detail), delivery, details);

				detail = TextUtils.stripHtml(JsonUtils.getString(runInfo, "Dimensions"), true);
				// Only this exact all-zero text is filtered out; any other value, an empty one
				// included, is still passed on.
				if (!"0\" x 0\" x 0\"".equals(detail)) {
					addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), type, R.string.Dimensions, detail), delivery, details);
				}

				// The raw weight text is passed with lbs as the unit label.
				addWeightDetail(JsonUtils.getString(runInfo, "Weight"), "lbs", delivery, type, details);
			}

			final JSONArray events = json.optJSONArray("OnTracEvents");
			// When there is no events array, the details stored above are kept but no status is
			// added.
			if (events == null) return;

			JSONObject statusObj;
			String date;
			String time;
			String status;
			String location;
			// The loop walks the array from its last element to its first, so statuses are added
			// in the reverse of the order the API lists them.
			for (int i = events.length() - 1; i >= 0; --i) {
				statusObj = events.getJSONObject(i);
				date = JsonUtils.getString(statusObj, "EventDate");
				time = JsonUtils.getString(statusObj, "EventTime");
				status = TextUtils.clean(JsonUtils.getString(statusObj, "StatuscodeDescriptionText"));
				location = TextUtils.stripHtml(JsonUtils.getString(statusObj, "EventLocation"), true);
				// A date with no time becomes that date at 12:00AM, which the hh:mma pattern reads
				// as midnight.
				if (StringUtils.isEmpty(time)) time = "12:00AM";

				addStatusParams(DateParser.parse("MM/dd/yy hh:mma", date + " " + time), status, location, delivery.getId(), type, false, true);
			}
		} catch (final JSONException e) {
			// A malformed document is only logged, under the _2 suffix, and details added before
			// the failure remain.
			Logger.get(Deliveries.getContext()).error(getName() + "_2", "JSONException", e);
		}
	}

	@Override
	public int getId() {
		return R.string.OnTrac;
	}

	@Override
	public String fetchBody(final String url, final RequestBody httpRequest, final String requestBody, final String encoding, final boolean redirect, final HashMap<String, String> headers,
							final CookieJar context, final Delivery delivery, final int type, final ParseCallback<?, ?, ?> callback) {
		// These stay null when the summary array is empty, and the fallbacks below cover that
		// case.
		String trackingNumber = null;
		String run = null;
		String runLocation = null;

		// The summary response provides the run data needed to request the details
		try {
			// The summary must be a JSON array, and only its first element is read.
			final JSONArray response = new JSONArray(super.fetchBody(url, httpRequest, requestBody, encoding, redirect, headers, context, delivery, type, callback));
			if (response.length() > 0) {
				final JSONObject firstResult = response.getJSONObject(0);
				trackingNumber = StringUtils.trim(JsonUtils.getString(firstResult, "Tracking"));
				run = StringUtils.trim(JsonUtils.getString(firstResult, "Run"));
				runLocation = StringUtils.trim(JsonUtils.getString(firstResult, "RunLocation"));
			}
		} catch (final JSONException e) {
			Logger.get(Deliveries.getContext()).error(getName() + "_1", "JSONException", e);
			// A summary that is not a JSON array stops both requests and hands an empty body on.
			return "";
		}

		if (StringUtils.isEmpty(trackingNumber)) {
			// When the summary gave no number, the delivery's own tracking ID is used.
			trackingNumber = TrackingNumbers.getTrackingId(delivery, type, true, false);
		}

		// The URL ends in /tracking/run/location; a null run leaves an empty segment and an empty
		// location becomes 0. For example, tracking T1 with no run data gives .../V1/T1//0.
		return super.fetchBody("https://www.ontrac.com/services/api/TrackingDetails/V1/" + trackingNumber + "/" + (run == null ? "" : run) + "/" + (StringUtils.isEmpty(runLocation) ? "0" : runLocation), httpRequest, requestBody, encoding, redirect, headers, context, delivery, type, callback);
	}

	@Override
	public int getTextColorId() {
		return R.color.providerOnTracTextColor;
	}

	@Override
	public void onUrlDetected(Delivery delivery, String url) {
		String trackingNumber;

		// The tracking_number form is checked first, and ontrac.com links with neither parameter
		// leave the delivery unchanged.
		if (url.contains("ontrac.com")) {
			if (url.contains("tracking_number=")) {
				trackingNumber = extractUrlParam(url, "tracking_number", false);
				delivery.set(Delivery.TRACKING_ID, trackingNumber);
			} else if (url.contains("tracking=")) {
				trackingNumber = extractUrlParam(url, "tracking", false);
				delivery.set(Delivery.TRACKING_ID, trackingNumber);
			}
		}
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerOnTracBackgroundColor;
	}

	/**
	 * This is the web page URL, kept apart from the API URL that getUrl gives for fetching.
	 */
	@Override
	public String getUrlDefault(final Delivery delivery, final int type) {
		return TrackingUrlBuilder.build(delivery, type, true, false, new StringBuilder("https://www.ontrac.com/trackingresults.asp?tracking_number="));
	}
}
