/*
 * Tracks shipments through a form-encoded POST to a fixed endpoint. getRequestBody sends a licence
 * key, the client IP address, the upper-cased tracking code and the reply format. onResponse reads
 * the events stored under the tracking number in the JSON reply, and onUrlDetected and
 * getUrlDefault map between the number and the trackid parameter of the public page.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.Date;

import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;

import okhttp3.RequestBody;

import tasks.ParseCallback;

public class PostNZ extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostNZ;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostNZ;
	}

	@Override
	public int getAltId() {
		return R.string.ShortPostNZ;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPostNzBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aAdditional) {
		return "http://api.nzpost.co.nz/tracking/track";
	}

	@Override
	public RequestBody getRequestBody(final Delivery aDelivery, final int aIndex, final String aUrl) {
		String key = "YOUR_NZPOST_LICENSE_KEY";
		String clientIp = HttpDefaults.getIpAddress(true);
		// The code is upper-cased before it is placed in the form body.
		final String code = TrackingNumbers.getTrackingId(aDelivery, aIndex, true, false).toUpperCase();
		final String format = "json";

		return RequestBody.create(
				"license_key=" + key
						+ "&user_ip_address=" + clientIp
						+ "&tracking_code=" + code
						+ "&format=" + format,
				HttpDefaults.FORM);
	}


	@Override
	public void onResponse(final String aResult, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aCallback) {
		try {
			final JSONObject object = new JSONObject(aResult);

			// The reply is keyed by the tracking number itself; a missing key or events array
			// throws and ends in the catch block with no statuses added.
			final JSONArray events = object.getJSONObject(TrackingNumbers.getTrackingId(aDelivery, aIndex, false, false)).getJSONArray("events");

			for (int j = 0; j < events.length(); j++) {

				JSONObject statusObject = events.getJSONObject(j);
				final String status = statusObject.getString("description");
				final String statusDate = statusObject.getString("datetime");

				// The pattern expects a time with seconds followed by a zone; events are stored
				// without a location.
				Date deliveryDate = DateParser.parse("yyyy-MM-dd'T'HH:mm:ssz", statusDate);
				addStatusParams(deliveryDate, status, null, aDelivery.getId(), aIndex, false, true);
			}
		} catch (final JSONException e) {
			Logger.get(Deliveries.getAppContext()).error(getName(), "JSONException", e);
		}
	}

	@Override
	public void onUrlDetected(final Delivery aDelivery, final String aUrl) {
		// Both the domain and the trackid parameter must be present before anything is set.
		if (aUrl.contains("nzpost.co.nz") && aUrl.contains("trackid=")) {
			String parcel = extractUrlParam(aUrl, "trackid", false);
			aDelivery.set(Delivery.TRACKING_ID, parcel);
		}
	}

	@Override
	public String getUrlDefault(final Delivery aDelivery, final int aIndex) {
		return "http://www.nzpost.co.nz/tools/tracking?trackid=" + TrackingNumbers.getTrackingId(aDelivery, aIndex, true, false);
	}

}
