/*
 * Checks a forwarder's status by POSTing the tracking number as a form and storing the whole reply
 * body as one status text stamped with the current time; the provider reports no history.
 * getUrlDefault gives the site's start page for display, getUrl the endpoint, and onUrlDetected
 * takes the number from a link's 'tx' parameter.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.Date;

import helpers.TextUtils;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import builders.TrackingUrlBuilder;

import org.apache.commons.lang3.StringUtils;

public class MyShoppingBox extends Provider {
	
	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();
	
	@Override
	public int getId() {
		return R.string.MyShoppingBox;
	}
	
	@Override
	public int getAltId() {
		return R.string.ShortMyShoppingBox;
	}
	
	@Override
	public int getTextColorId() {
		return android.R.color.black;
	}
	
	@Override
	public int getBackgroundColorId() {
		return R.color.providerMyShoppingBoxBackgroundColor;
	}
	
	@Override
	public boolean supportsHistory() {
		return false;
	}
	
	@Override
	public String getUrlDefault(final Delivery delivery, final int position) {
		return "http://my-shoppingbox.com";
	}
	
	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return "http://my-shoppingbox.com/home/tracking";
	}
	
	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int position, final String language) {
		// Produces the body 'txnum=' followed by the tracking number.
		final String body = TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("txnum="));
		return RequestBody.create(body, HttpDefaults.FORM);
	}
	
	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		// Blank replies and replies over 1000 characters are dropped; a body of exactly 1000
		// characters is still kept.
		if (!StringUtils.isBlank(response) && response.length() <= 1000) {
			// The status time is the moment of parsing, not a time read from the reply.
			addStatusParams(new Date(), TextUtils.clean(response), null, delivery.getId(), position, false, false);
		}
	}
	
	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if (url.contains("my-shoppingbox.com") && url.contains("tx=")) {
			final String tn = extractUrlParam(url, "tx", false);
			delivery.set(Delivery.TRACKING_ID, tn);
		}
	}
	
}
