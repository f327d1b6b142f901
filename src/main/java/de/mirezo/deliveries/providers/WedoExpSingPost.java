/*
 * Variant of the WedoExp tracker that keeps its endpoint, JSONP parsing and status handling but
 * sends carrier "UPU" in both the page URL and the POST body. Apart from its id, its code matches
 * the ChinaPost variant: it claims no tracking links and routes URLs through
 * PostCN.cityForAirportCode.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;

public class WedoExpSingPost extends WedoExp {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.WedoExpSingPost;
	}

	@Override
	public String transformUrl(String pUrl) {
		return PostCN.cityForAirportCode(pUrl);
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		// No URL detection for this provider
	}

	@Override
	public String getUrlDefault(final Delivery pDelivery, final int pDeliveryIndex) {
		return TrackingUrlBuilder.build(pDelivery, pDeliveryIndex, true, false,
				new StringBuilder("http://www.wedoexpress.com/en/track/s-rest.html?carrier=UPU&nums="));
	}

	@Override
	public RequestBody getRequestBody(final Delivery pDelivery, final int pDeliveryIndex, final String pStartText) {
		// Keep the carrier value in step with getUrlDefault, because the inherited endpoint and
		// parser are shared with WedoExp.
		return RequestBody.create(TrackingUrlBuilder.build(pDelivery, pDeliveryIndex, true, false,
				new StringBuilder("carrier=UPU&nums=")), HttpDefaults.FORM);
	}
}
