/*
 * Tracks shipments through a JSON tracking API. getUrl builds the request address from the
 * tracking number and a language code. onResponse reads only the first consignment of the reply
 * into statuses, an estimated delivery date and sender, recipient, service and weight details.
 * Details already stored for the delivery are loaded once, and each new detail is merged into that
 * list through addOrMergeDetail. onUrlDetected pulls a tracking number out of a pasted link, and
 * getUrlDefault gives the public page for the same number with the same language code.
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

import json.JsonUtils;

import java.util.Date;
import java.util.List;

import language.LanguageChecker;

import storage.DeliveryDetailStore;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import tasks.ParseCallback;

public class PostNO extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostNO;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostNO;
	}

	@Override
	public int getAltId() {
		return R.string.ShortPostNO;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerPostNoTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPostNoBackgroundColor;
	}

	/**
	 * Returns "no" when LanguageChecker reports Norwegian and "en" for any other language; getUrl
	 * and getUrlDefault both append this as the lang parameter.
	 */
	public final String getLanguageCode() {
		return LanguageChecker.isLanguage("no") ? "no" : "en";
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aAdditional) {
		final String number = TrackingNumbers.getTrackingId(aDelivery, aIndex, true, false);
		return "https://sporing.posten.no/tracking/api/fetch/" + number + "?lang=" + getLanguageCode();
	}

	@Override
	public void onResponse(final String aResult, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aCallback) {
		try {
			final JSONArray array = new JSONObject(aResult).getJSONArray("consignmentSet");
			// An empty consignment set ends parsing without adding statuses or details.
			if (array.length() < 1)
				return;

			final JSONObject object = array.getJSONObject(0);

			// Loaded before any detail is created so that addOrMergeDetail can compare each new
			// entry with what is already stored for this delivery and index.
			final List<DeliveryDetail> deliveryDetails = DeliveryDetailStore.load(aDelivery.getId(), aIndex, false);
			// optJSONArray yields null when packageSet is missing, so status parsing is skipped
			// but sender and recipient are still recorded.
			final JSONArray packages = object.optJSONArray("packageSet");
			if (packages != null) {
				for (int i = 0; i < packages.length(); i++) {
					final JSONObject pkg = packages.getJSONObject(i);
					// getJSONArray throws when a package lacks eventSet, which jumps to the catch
					// block, so later packages, sender and recipient are not stored.
					final JSONArray events = pkg.getJSONArray("eventSet");
					// Events are walked from last to first, so they reach addStatusParams in the
					// reverse of the reply's order.
					for (int j = events.length() - 1; j >= 0; j--) {
						final JSONObject e = events.getJSONObject(j);
						final String status = JsonUtils.getString(e, "description");
						final String zip = JsonUtils.getString(e, "postalCode");
						final String city = JsonUtils.getString(e, "city");
						final String country = JsonUtils.getString(e, "country");
						// Single-letter fields accept both padded and unpadded numbers; seconds
						// and zone are not part of the pattern.
						final Date time = DateParser.parse("y-M-d'T'H:m", JsonUtils.getString(e, "dateIso"));

						addStatusParams(time, status, formatPostCodeCityCountry(zip, city, country), aDelivery.getId(), aIndex, false, true);
					}
					// Read with day.month.year order; setEstimatedDate is called again for each
					// package that has a date.
					final RelativeDate arrival = parseRelativeDateUs("d.M.y", JsonUtils.getString(pkg, "dateOfEstimatedDelivery"));
					if (arrival != null) {
						TrackingNumbers.setEstimatedDate(aDelivery, aIndex, arrival);
					}
					final String service = JsonUtils.getString(pkg, "productName");
					if (StringUtils.isNotEmpty(service)) {
						final DeliveryDetail serviceEntry = DeliveryDetailStore.create(aDelivery.getId(), aIndex, R.string.Service, service);
						addOrMergeDetail(serviceEntry, aDelivery, deliveryDetails);
					}
					// optDouble falls back to 0 when weightInKgs is missing or not numeric, and
					// the check below then skips the weight; a value of 1.5 is passed on as the
					// string "1.5".
					final double weight = pkg.optDouble("weightInKgs", 0);
					if (weight > 0) {
						addWeightKg(weight + "", aDelivery, aIndex, deliveryDetails);
					}
				}
			}

			final String sender = formatNameAddress(object, "senderName", "senderAddress");
			if (StringUtils.isNotEmpty(sender)) {
				final DeliveryDetail senderDetail = DeliveryDetailStore.create(aDelivery.getId(), aIndex, R.string.Sender, sender);
				addOrMergeDetail(senderDetail, aDelivery, deliveryDetails);
			}
			// The handling address is tried first; only when it gives an empty string is the plain
			// recipient address used.
			String recipient = formatNameAddress(object, "recipientName", "recipientHandlingAddress");
			if (StringUtils.isEmpty(recipient)) {
				recipient = formatNameAddress(object, "recipientName", "recipientAddress");
			}
			if (StringUtils.isNotEmpty(recipient)) {
				final DeliveryDetail recipientDetail = DeliveryDetailStore.create(aDelivery.getId(), aIndex, R.string.Recipient, recipient);
				addOrMergeDetail(recipientDetail, aDelivery, deliveryDetails);
			}
		} catch (final JSONException e) {
			Logger.get(Deliveries.getAppContext()).error(getName(), "JSONException", e);
		}
	}

	/**
	 * Builds the name followed by the formatted postal code, city and country, which joinWrapped
	 * wraps in " (" and ")". When the address object is absent, all three parts are null when
	 * passed to formatPostCodeCityCountry.
	 */
	public final String formatNameAddress(final JSONObject aJsonObject, final String aNameKey, final String aAddressKey) {
		String nameAddress = JsonUtils.getString(aJsonObject, aNameKey);
		final JSONObject senderAddress = aJsonObject.optJSONObject(aAddressKey);
		String postalCode = null;
		String city = null;
		String country = null;
		if (senderAddress != null) {
			postalCode = JsonUtils.getString(senderAddress, "postalCode");
			city = JsonUtils.getString(senderAddress, "city");
			country = JsonUtils.getString(senderAddress, "country");
		}
		final String addressDetail = formatPostCodeCityCountry(postalCode, city, country);
		nameAddress = TextUtils.joinWrapped(nameAddress, addressDetail, " (", ")");
		return nameAddress;
	}

	@Override
	public void onUrlDetected(final Delivery aDelivery, final String aUrl) {
		// Only links on the three listed domains are handled; a q= parameter takes precedence over
		// a sporing/ path segment.
		if (StringUtils.containsAny(aUrl, "posten.no", "bring.no", "bring.com")) {
			if (aUrl.contains("q=")) {
				final String parcel = extractUrlParam(aUrl, "q", false);
				aDelivery.set(Delivery.TRACKING_ID, parcel);
			} else if (aUrl.contains("sporing/")) {
				// First takes the text between sporing/ and the next slash; if that leaves the
				// tracking id empty, the text up to ? is tried instead.
				final String parcel = extractDecoded(aUrl, "sporing/", "/", true);
				aDelivery.set(Delivery.TRACKING_ID, parcel);
				if (StringUtils.isEmpty(aDelivery.getTrackingId())) {
					final String parcel2 = extractDecoded(aUrl, "sporing/", "?", false);
					aDelivery.set(Delivery.TRACKING_ID, parcel2);
				}
			}
		}
	}

	@Override
	public String getUrlDefault(final Delivery aDelivery, final int aIndex) {
		final String number = TrackingNumbers.getTrackingId(aDelivery, aIndex, true, false);
		return "https://sporing.posten.no/sporing/" + number + "?lang=" + getLanguageCode();
	}

}
