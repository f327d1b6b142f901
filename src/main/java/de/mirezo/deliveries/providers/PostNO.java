package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import b0.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;

import e.JsonUtils;

import java.util.Date;
import java.util.List;

import lc.LanguageChecker;

import oc.DeliveryDetailStore;
import oc.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.b_2;

import rc.DateParser;
import rc.TextUtils;

import yc.ParseCallback;

/**
 * Tracks consignments through the Posten/Bring JSON API; only the first consignment in
 * "consignmentSet" is read.
 */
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
	public int getDescriptionId() {
		return R.color.providerPostNoTextColor;
	}

	@Override
	public int getShortNameId() {
		return R.color.providerPostNoBackgroundColor;
	}

	/**
	 * Uses Norwegian only when the app language is Norwegian; any other language falls back to
	 * English.
	 */
	public final String getLanguageCode() {
		return LanguageChecker.isLanguage("no") ? "no" : "en";
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aAdditional) {
		final String number = TrackingNumbers.getTrackingNumber(aDelivery, aIndex, true, false);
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

			// The existing details are loaded once, so each addOrMergeDetail call below can merge
			// against them.
			final List<DeliveryDetail> deliveryDetails = DeliveryDetailStore.getDetails(aDelivery.getDeliveryId(), aIndex, false);
			final JSONArray packages = object.optJSONArray("packageSet");
			if (packages != null) {
				for (int i = 0; i < packages.length(); i++) {
					final JSONObject pkg = packages.getJSONObject(i);
					// A package without "eventSet" throws JSONException, which ends parsing for
					// all remaining packages and for sender and recipient.
					final JSONArray events = pkg.getJSONArray("eventSet");
					// Walks the events from last to first, so the API's list order is reversed
					// before the statuses are added.
					for (int j = events.length() - 1; j >= 0; j--) {
						final JSONObject e = events.getJSONObject(j);
						final String status = JsonUtils.optString(e, "description");
						final String zip = JsonUtils.optString(e, "postalCode");
						final String city = JsonUtils.optString(e, "city");
						final String country = JsonUtils.optString(e, "country");
						// Single-letter pattern fields also accept unpadded values such as
						// "2023-5-7T9:5"; seconds and zone are not read.
						final Date time = DateParser.parse("y-M-d'T'H:m", JsonUtils.optString(e, "dateIso"));

						addStatusParams(time, status, joinThreeParts(zip, city, country), aDelivery.getDeliveryId(), aIndex, false, true);
					}
					// The estimate uses day.month.year with dots, unlike the ISO event timestamps.
					final RelativeDate arrival = parseRelativeDateUs("d.M.y", JsonUtils.optString(pkg, "dateOfEstimatedDelivery"));
					if (arrival != null) {
						TrackingNumbers.setEstimatedDate(aDelivery, aIndex, arrival);
					}
					final String service = JsonUtils.optString(pkg, "productName");
					if (b_2.u(service)) {
						final DeliveryDetail serviceEntry = DeliveryDetailStore.createDetail(aDelivery.getDeliveryId(), aIndex, R.string.Service, service);
						addOrMergeDetail(serviceEntry, aDelivery, deliveryDetails);
					}
					// Zero or a missing weight adds no detail; otherwise the double is turned into
					// text, so 2 kg becomes "2.0".
					final double weight = pkg.optDouble("weightInKgs", 0);
					if (weight > 0) {
						addWeightKg(weight + "", aDelivery, aIndex, deliveryDetails);
					}
				}
			}

			final String sender = formatNameAddress(object, "senderName", "senderAddress");
			if (b_2.u(sender)) {
				final DeliveryDetail senderDetail = DeliveryDetailStore.createDetail(aDelivery.getDeliveryId(), aIndex, R.string.Sender, sender);
				addOrMergeDetail(senderDetail, aDelivery, deliveryDetails);
			}
			// Prefers the handling address and uses the plain recipient address only when the
			// first result is empty.
			String recipient = formatNameAddress(object, "recipientName", "recipientHandlingAddress");
			if (b_2.r(recipient)) {
				recipient = formatNameAddress(object, "recipientName", "recipientAddress");
			}
			if (b_2.u(recipient)) {
				final DeliveryDetail recipientDetail = DeliveryDetailStore.createDetail(aDelivery.getDeliveryId(), aIndex, R.string.Recipient, recipient);
				addOrMergeDetail(recipientDetail, aDelivery, deliveryDetails);
			}
		} catch (final JSONException e) {
			Logger.getInstance(Deliveries.getAppContext()).logException(getName(), "JSONException", e);
		}
	}

	/**
	 * Builds "name (zip city country)" from a name key and a nested address object; a missing
	 * address object leaves the address parts null.
	 */
	public final String formatNameAddress(final JSONObject aJsonObject, final String aNameKey, final String aAddressKey) {
		String nameAddress = JsonUtils.optString(aJsonObject, aNameKey);
		final JSONObject senderAddress = aJsonObject.optJSONObject(aAddressKey);
		String postalCode = null;
		String city = null;
		String country = null;
		if (senderAddress != null) {
			postalCode = JsonUtils.optString(senderAddress, "postalCode");
			city = JsonUtils.optString(senderAddress, "city");
			country = JsonUtils.optString(senderAddress, "country");
		}
		final String addressDetail = joinThreeParts(postalCode, city, country);
		nameAddress = TextUtils.joinWrapped(nameAddress, addressDetail, " (", ")");
		return nameAddress;
	}

	@Override
	public void onUrlDetected(final Delivery aDelivery, final String aUrl) {
		if (TextUtils.containsAny(aUrl, "posten.no", "bring.no", "bring.com")) {
			// A "q=" query parameter wins over the path form.
			if (aUrl.contains("q=")) {
				final String parcel = buildParamString(aUrl, "q", false);
				aDelivery.setAttribute(Delivery.TRACKING_ID, parcel);
			} else if (aUrl.contains("sporing/")) {
				final String parcel = joinParams(aUrl, "sporing/", "/", true);
				aDelivery.setAttribute(Delivery.TRACKING_ID, parcel);
				// The first attempt reads the number between "sporing/" and "/"; if that gives
				// nothing, it reads up to "?" instead.
				if (b_2.r(aDelivery.getTrackingId())) {
					final String parcel2 = joinParams(aUrl, "sporing/", "?", false);
					aDelivery.setAttribute(Delivery.TRACKING_ID, parcel2);
				}
			}
		}
	}

	@Override
	public String getUrlDefault(final Delivery aDelivery, final int aIndex) {
		final String number = TrackingNumbers.getTrackingNumber(aDelivery, aIndex, true, false);
		return "https://sporing.posten.no/sporing/" + number + "?lang=" + getLanguageCode();
	}

}
