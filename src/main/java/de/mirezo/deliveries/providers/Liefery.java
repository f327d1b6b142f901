/*
 * Tracks a shipment through a JSON status endpoint that takes a shipment reference code and a
 * drop-off zip code, and reads tracking numbers back from public track-page links. onResponse
 * reads only the first shipment: it merges signatory, sender, recipient, courier, weight and
 * dimension details into the stored detail list, then adds one status per known timestamp field.
 * After those it adds status lines for the estimated pick-up, drop-off and further-attempt times.
 * Every user-facing text is English unless the device's default language is German. getUrlDefault
 * builds the track-page form of the same link, which onUrlDetected parses back into tracking id
 * and post code.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import json.JsonUtils;

import storage.DeliveryDetailStore;
import storage.StatusFactory;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

public class Liefery extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.Liefery;
	}

	@Override
	public boolean isCanpar() {
		return true;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerLieferyBackgroundColor;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pProviderSequence, final String pLocale) {
		// The API link is the tracking-number URL and the post code joined by the zip-code query
		// parameter, so one request carries both the shipment reference and the drop-off zip.
		return TextUtils.join(TrackingUrlBuilder.build(pDelivery, pProviderSequence, true, false, new StringBuilder("https://www.liefery.com/api/client/v1/customer/deliveries/public_status?shipment_reference_code=")),
				TrackingNumbers.getPostCode(pDelivery, pProviderSequence, true, false),
				"&drop_off_zip_code=");
	}

	@Override
	public void onResponse(final String pResponse, final Delivery pDelivery, final int pProviderSequence, final ParseCallback<?, ?, ?> pCallback) {
		try {
			// optJSONObject yields null when "delivery" is missing or not an object; the method
			// then returns without adding details or statuses.
			final JSONObject deliveryJson = new JSONObject(pResponse).optJSONObject("delivery");
			if (deliveryJson == null) {
				return;
			}
			final JSONArray shipmentsJsonArray = deliveryJson.optJSONArray("shipments");
			// A missing or empty shipments array also ends parsing quietly; only index 0 is used
			// below, so any further shipments are ignored.
			if (shipmentsJsonArray == null || shipmentsJsonArray.length() < 1) {
				return;
			}
			final JSONObject jsonObject = shipmentsJsonArray.getJSONObject(0);
			// Any default language other than German, including an unset one, selects the English
			// texts.
			final boolean isEnglish = !"de".equals(Locale.getDefault().getLanguage());
			// The stored details for this delivery and sequence are loaded once and handed to
			// every addOrMergeDetail call below, so each new value is compared against the same
			// list.
			final List<DeliveryDetail> details = DeliveryDetailStore.load(pDelivery.getId(), pProviderSequence, false);
			addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pProviderSequence, R.string.Signatory, JsonUtils.getString(jsonObject, "actual_drop_off_contact_name")), pDelivery, details);

			// The sender line puts the company or full name first, then the formatted pick-up
			// address, separated by ", ".
			addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pProviderSequence, R.string.Sender, TextUtils.join(JsonUtils.getString(jsonObject, "company_or_full_name"),
					formatAddress(jsonObject.optJSONObject("pick_up_address")), ", ")), pDelivery, details);

			addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pProviderSequence, R.string.Recipient, formatAddress(jsonObject.optJSONObject("drop_off_address"))), pDelivery, details);

			final JSONObject courierJson = jsonObject.optJSONObject("courier");
			if (courierJson != null) {
				// The courier detail uses a literal, locale-chosen label via createFrom instead of
				// a string resource, and joins first and last name with a space.
				addOrMergeDetail(DeliveryDetailStore.createFrom(pDelivery.getId(), pProviderSequence, isEnglish ? "Courier" : "Kurier", TextUtils.join(JsonUtils.getString(courierJson, "first_name"),
						JsonUtils.getString(courierJson, "last_name"), " ")), pDelivery, details);
			}

			final JSONArray packagesJsonArray = jsonObject.optJSONArray("packages");
			if (packagesJsonArray != null && packagesJsonArray.length() > 0) {
				final JSONObject packageJson = packagesJsonArray.getJSONObject(0);
				// Only the first package supplies weight and dimensions; the weight string is
				// handed to addWeightKg unchanged.
				addWeightKg(JsonUtils.getString(packageJson, "weight"), pDelivery, pProviderSequence, details);
				// The nested joins build length x width x height; for length 30, width 20, height
				// 10 the inner join gives "20 x 10" and the outer one "30 x 20 x 10".
				final String dimensions = TextUtils.join(JsonUtils.getString(packageJson, "length"), TextUtils.join(JsonUtils.getString(packageJson, "width"),
						JsonUtils.getString(packageJson, "height"), " x "), " x ");
				addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pProviderSequence, R.string.Dimensions, dimensions), pDelivery, details);
			}

			// Each call below reads one timestamp field and adds its status; only the canceled and
			// undeliverable entries also pass a reason field, which addStatus translates and
			// appends.
			addStatus(jsonObject, isEnglish, "created_at", null, isEnglish ? "Shipment order has been received" : "Sendungsauftrag ist eingegangen", pDelivery, pProviderSequence);
			addStatus(jsonObject, isEnglish, "linehaul_departed_at", null, isEnglish ? "Shipment is being prepared for delivery" : "Sendung wird für die Zustellung vorbereitet",
					pDelivery, pProviderSequence);
			addStatus(jsonObject, isEnglish, "arrived_at_parcel_hub_at", null, isEnglish ? "Time window has been narrowed down" : "Zeitfenster wurde eingegrenzt", pDelivery, pProviderSequence);
			addStatus(jsonObject, isEnglish, "picked_up_at", null, isEnglish ? "Shipment is on its way to you" : "Sendung ist auf dem Weg zu dir", pDelivery, pProviderSequence);
			addStatus(jsonObject, isEnglish, "finished_at", null, isEnglish ? "Shipment was successfully delivered" : "Sendung wurde erfolgreich zugestellt", pDelivery, pProviderSequence);
			addStatus(jsonObject, isEnglish, "canceled_at", "cancellation_reason", isEnglish ? "Delivery was canceled" : "Auftrag wurde storniert", pDelivery, pProviderSequence);
			addStatus(jsonObject, isEnglish, "undeliverable_at", "undeliverable_reason", isEnglish ? "Shipment could not be delivered" : "Sendung konnte nicht zugestellt werden", pDelivery, pProviderSequence);
			addStatus(jsonObject, isEnglish, "returned_to_sender_at", null, isEnglish ? "Returned to sender" : "Zurück an Absender", pDelivery, pProviderSequence);

			// Unlike the two estimates below, this pick-up line is added without checking the
			// parsed date; it is dated with the value StatusFactory.lastDate returns for this
			// delivery, not with a timestamp of its own.
			final Date pickUpDate = DateParser.parse("yyyy-MM-dd'T'HH:mm", JsonUtils.getString(jsonObject, "estimated_pick_up_time"));
			addStatusParams(StatusFactory.lastDate(pDelivery.getId(), pProviderSequence, false, true),
					(isEnglish ? "Estimated pick up" : "Voraussichtliche Abholung") + ": " + DateParser.formatRelative(pCallback.context, pickUpDate, 1, true, false), null,
					pDelivery.getId(), pProviderSequence, false, false);

			final Date deliveryDate = DateParser.parse("yyyy-MM-dd'T'HH:mm", JsonUtils.getString(jsonObject, "estimated_drop_off_time"));
			if (deliveryDate != null) {
				// The estimated drop-off is stored on the delivery as well as shown as a status.
				TrackingNumbers.setEstimatedDate(pDelivery, pProviderSequence, RelativeDate.of(deliveryDate));
				addStatusParams(StatusFactory.lastDate(pDelivery.getId(), pProviderSequence, false, true),
						(isEnglish ? "Estimated delivery" : "Voraussichtliche Zustellung") + ": " + DateParser.formatRelative(pCallback.context, deliveryDate, 1, true, false), null,
						pDelivery.getId(), pProviderSequence, false, false);
			}

			final Date furtherAttemptDate = DateParser.parse("yyyy-MM-dd'T'HH:mm", JsonUtils.getString(jsonObject, "scheduled_for_further_attempt_at"));
			if (furtherAttemptDate != null) {
				// Set after the drop-off estimate, so when both fields are present the
				// further-attempt date is the one left on the delivery.
				TrackingNumbers.setEstimatedDate(pDelivery, pProviderSequence, RelativeDate.of(furtherAttemptDate));
				addStatusParams(StatusFactory.lastDate(pDelivery.getId(), pProviderSequence, false, true),
						(isEnglish ? "Estimated further delivery attempt" : "Voraussichtlicher weiterer Zustellversuch") + ": " + DateParser.formatRelative(pCallback.context, furtherAttemptDate,
								1, true, false), null, pDelivery.getId(), pProviderSequence, false, false);
			}
		} catch (final JSONException e) {
			// Only JSON errors are caught; details and statuses added before the failing call are
			// not undone here.
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}

	/**
	 * Returns null for a missing address object; otherwise contact, street, zip, city and country
	 * are formatted with the state slot left null.
	 */
	public final String formatAddress(final JSONObject pJsonObject) {
		if (pJsonObject == null) {
			return null;
		}
		return formatAddressNoState(JsonUtils.getString(pJsonObject, "contact_name"), JsonUtils.getString(pJsonObject, "street"),
				JsonUtils.getString(pJsonObject, "zip"), JsonUtils.getString(pJsonObject, "city"), null, JsonUtils.getString(pJsonObject, "country_code"));
	}

	public final void addStatus(final JSONObject pJsonObject, final boolean pIsEnglish, final String pDateKey, final String pReasonKey,
						   final String pDescription, final Delivery pDelivery, final int pProviderSequence) {
		// Despite its name, this holds the date of whichever field pDateKey names, parsed as
		// yyyy-MM-dd'T'HH:mm.
		final Date linehaulDepartedAt = DateParser.parse("yyyy-MM-dd'T'HH:mm", JsonUtils.getString(pJsonObject, pDateKey));
		// Known reason codes are translated, unknown ones are shown as they are
		String reason = pReasonKey == null ? null : JsonUtils.getString(pJsonObject, pReasonKey);
		if (reason != null) {
			switch (reason) {
				case "act_of_nature":
					reason = pIsEnglish ? "An act of nature occurred" : "Höhere Gewalt";
					break;
				case "recipient_not_there":
					reason = pIsEnglish ? "Recipient was not there" : "Empfänger wurde nicht angetroffen";
					break;
				case "recipient_not_found_at_address":
					reason = pIsEnglish ? "Recipient was not found at address" : "Empfänger wurde nicht an der Adresse gefunden";
					break;
				case "address_not_found":
					reason = pIsEnglish ? "Address was not found" : "Adresse wurde nicht gefunden";
					break;
				case "identification_failed":
					reason = pIsEnglish ? "Identification failed" : "Identifikation gescheitert";
					break;
				case "business_closed":
					reason = pIsEnglish ? "Business was closed" : "Geschäft war geschlossen";
					break;
				case "acceptance_refused":
					reason = pIsEnglish ? "Acceptance was refused" : "Annahme wurde verweigert";
					break;
				case "no_access":
					reason = pIsEnglish ? "No access" : "Kein Zutritt";
					break;
				case "operative_disruption":
					reason = pIsEnglish ? "There was an operative disruption" : "Operative Störung";
					break;
				case "allowed_time_exceeded":
					reason = pIsEnglish ? "Allowed time was exceeded" : "Erlaubtes Zeitfenster wurde überschritten";
					break;
				default:
					break;
			}
		}
		// The translated or raw reason goes after the description with " (" and ")" as wrappers;
		// for a canceled order with reason "no_access" on an English device the parts are
		// "Delivery was canceled" and "No access".
		addStatusParams(linehaulDepartedAt, TextUtils.joinWrapped(pDescription, reason, " (", ")"), null, pDelivery.getId(), pProviderSequence, false, true);
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		// Track-page links have the form track.liefery.com/<tracking id>/<post code>/, e.g.
		// ".../ABC123/10115/" gives tracking id ABC123 and post code 10115.
		if (pUrl.contains("track.liefery.com")) {
			pDelivery.set(Delivery.TRACKING_ID, extractDecoded(pUrl, ".com/", "/", false));
			// The post code is looked up right after "<tracking id>/", so it can only be read once
			// a tracking id was found.
			if (StringUtils.isNotEmpty(pDelivery.getTrackingId())) {
				pDelivery.set(Delivery.POST_CODE, extractDecoded(pUrl, pDelivery.getTrackingId() + "/", "/", false));
			}
		}
	}

	@Override
	public String getUrlDefault(final Delivery pDelivery, final int pProviderSequence) {
		// Builds the same <tracking id>/<post code> layout that onUrlDetected reads back.
		return TextUtils.join(TrackingUrlBuilder.build(pDelivery, pProviderSequence, true, false, new StringBuilder("https://track.liefery.com/")), TrackingNumbers.getPostCode(pDelivery, pProviderSequence, true, false), "/");
	}
}
