/*
 * Tracks Canpar shipments through a JSON endpoint. getRequestBody posts the tracking number to the
 * fixed URL from getUrl, and onResponse reads only the first entry of the returned "result" array.
 * From that entry it adds the events as statuses, stores recipient address, service name and
 * signatory as details, and saves an estimated delivery date when one parses. onUrlDetected takes
 * the reference and an optional postal code from a Canpar link, and getUrlDefault puts both back
 * into a browser link.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.network.HttpDefaults;

import okhttp3.RequestBody;

import java.util.List;
import java.util.Locale;

import language.LanguageChecker;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;

import storage.DeliveryDetailStore;
import storage.TrackingNumbers;

import json.JsonUtils;

public class CanparExp extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.CanparExp;
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		// A link is used only when it carries a reference parameter. The postal code is read only
		// when present, so a link without it leaves POST_CODE as it was.
		if (pUrl.contains("canpar.com") && pUrl.contains("reference=")) {
			pDelivery.set(Delivery.TRACKING_ID, extractUrlParam(pUrl, "reference", false));
			if (pUrl.contains("postal_code=")) {
				pDelivery.set(Delivery.POST_CODE, extractUrlParam(pUrl, "postal_code", false));
			}
		}
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pDetailsId, final String pLanguage) {
		return "https://canship.canpar.com/api/CanparAddons/trackByBarcodeV2";
	}

	@Override
	public RequestBody getRequestBody(final Delivery pDelivery, final int pDetailsId, final String pLanguage) {
		// The prefix and suffix form a JSON object whose barcode field is filled with the tracking
		// value placed between them, and track_shipment is always true.
		return RequestBody.create(TrackingUrlBuilder.build(pDelivery, pDetailsId, true, false, new StringBuilder("{\"barcode\":\""), "\",\"track_shipment\":true}"), HttpDefaults.JSON);
	}

	@Override
	public void onResponse(final String pHtml, final Delivery pDelivery, final int pDetailsId, final ParseCallback<?, ?, ?> pCallback) {
		// Response field names end in this code, e.g. code_description_fr or code_description_en,
		// so any language other than French falls back to English.
		String language = LanguageChecker.isLanguage("fr") ? "fr" : "en";

		try {
			final JSONArray arr = new JSONObject(pHtml).getJSONArray("result");
			// An empty result array returns before any status, detail or estimated date is
			// written.
			if (arr.length() < 1) {
				return;
			}

			final JSONObject jsonResult = arr.getJSONObject(0);
			final JSONArray events = jsonResult.optJSONArray("events");
			if (events != null) {
				// The loop runs from the last index down to 0, so the array's last event is added
				// first. local_date_time is parsed as yyyyMMdd HHmm: a date, a space and a
				// four-digit 24-hour time.
				for (int i = events.length() - 1; i >= 0; i--) {
					final JSONObject event = events.getJSONObject(i);
					addStatusParams(DateParser.parse("yyyyMMdd HHmm", JsonUtils.getString(event, "local_date_time")),
						JsonUtils.getString(event, "code_description_" + language),
						formatAddress(event.optJSONObject("address")),
						pDelivery.getId(),
						pDetailsId,
						false, true);
				}
			}

			// The stored details are loaded once and shared by the three addOrMergeDetail calls
			// below, so each new detail is checked against what already exists for this delivery
			// and sub-item.
			final List<DeliveryDetail> details = DeliveryDetailStore.load(pDelivery.getId(), pDetailsId, false);
			String detail = formatAddress(jsonResult.optJSONObject("consignee_address"));
			addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pDetailsId, R.string.Recipient, detail), pDelivery, details);

			detail = JsonUtils.getString(jsonResult, "service_description_" + language);
			addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pDetailsId, R.string.Service, detail), pDelivery, details);

			detail = JsonUtils.getString(jsonResult, "signed_by");
			addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pDetailsId, R.string.Signatory, detail), pDelivery, details);

			// A null result from a missing or unparsable date leaves the stored estimate
			// unchanged.
			final RelativeDate arrivalDate = parseRelativeDateUs("yyyyMMdd", JsonUtils.getString(jsonResult, "estimated_delivery_date"));
			if (arrivalDate != null) {
				TrackingNumbers.setEstimatedDate(pDelivery, pDetailsId, arrivalDate);
			}
		} catch (final JSONException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}

	@Override
	public String getUrlDefault(final Delivery pDelivery, final int pDetailsId) {
		// Only French keeps its own value; every other device language becomes en, which is used
		// both as path segment and locale parameter.
		String lang = Locale.getDefault().getLanguage();
		if (!"fr".equals(lang)) {
			lang = "en";
		}
		final String postCode = TrackingNumbers.getPostCode(pDelivery, pDetailsId, true, false);
		// The postal_code parameter is appended only for a non-empty post code, e.g. reference ABC
		// with post code H1A ends in reference=ABC&postal_code=H1A, and without it in
		// reference=ABC.
		return String.format("https://www.canpar.com/%s/track/TrackingAction.do?locale=%s&type=0&reference=%s%s", lang, lang,
			TrackingNumbers.getTrackingId(pDelivery, pDetailsId, true, false),
			StringUtils.isNotEmpty(postCode) ? "&postal_code=" + postCode : "");
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerCanParTextColor;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayCanparExp;
	}

	public final String formatAddress(final JSONObject address) {
		if (address == null) {
			return null;
		}
		return formatAddress(
			JsonUtils.getString(address, "address_line_1"),
			JsonUtils.getString(address, "address_line_2"),
			JsonUtils.getString(address, "address_line_3"),
			JsonUtils.getString(address, "postal_code"),
			JsonUtils.getString(address, "city"),
			JsonUtils.getString(address, "province"),
			JsonUtils.getString(address, "country"));
	}
}
