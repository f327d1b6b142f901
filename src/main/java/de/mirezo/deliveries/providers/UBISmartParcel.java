/*
 * Tracks parcels by POSTing a form to a fixed endpoint: getUrl gives the target and getRequestBody
 * the form with the tracking number. The JSON reply holds a data object whose values are arrays of
 * events. onResponse walks every key of that object and adds each event as a status. getUrlDefault
 * is only a fixed home page for the browser.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import json.JsonUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.ParseCallback;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;

public class UBISmartParcel extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public String getUrl(final Delivery delivery, final int action, final String extraInfo) {
        return "https://smartparcel.gotoubi.com/track";
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int action, final ParseCallback<?, ?, ?> cb) {
        try {
            final JSONObject json = new JSONObject(response);
            // getJSONObject throws when data is missing, so such a reply ends in the logged
            // JSONException with no statuses added.
            final JSONObject data = json.getJSONObject("data");

            // Every key of data is visited, and any value that is not an array is skipped, so the
            // key names themselves never matter.
            final Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                final JSONArray events = data.optJSONArray(keys.next());
                if (events == null) continue;

                // Each array is read from last to first, reversing the API order.
                for (int i = events.length() - 1; i >= 0; i--) {
                    final JSONObject event = events.getJSONObject(i);
                    final String datetime = JsonUtils.getString(event, "timestamp");
                    final String status = TextUtils.clean(JsonUtils.getString(event, "activity"));
                    final String location = TextUtils.stripHtml(JsonUtils.getString(event, "location"), true);
                    // Timestamps are read as year-month-day hour:minute; location is stripped of
                    // HTML while status only goes through TextUtils.clean.
                    addStatusParams(DateParser.parse("y-M-d H:m", datetime), status, location, delivery.getId(), action, false, true);
                }
            }
        } catch (final JSONException t) {
            // Logged under the provider name and not rethrown; statuses already passed to
            // addStatusParams before the failure are not undone here.
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", t);
        }
    }

    @Override
    public RequestBody getRequestBody(final Delivery delivery, final int action, final String extraInfo) {
        // The body is trackingNo= completed from the delivery by TrackingUrlBuilder and sent with
        // the form content type from HttpDefaults.
        return RequestBody.create(builders.TrackingUrlBuilder.build(delivery, action, true, false, new StringBuilder("trackingNo=")), HttpDefaults.FORM);
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int action) {
        return "http://www.ubismartparcel.com/en";
    }

    @Override
    public int getId() {
        return R.string.UBISmartParcel;
    }

    @Override
    public int getAltId() {
        return R.string.ShortUBISmartParcel;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerUbiTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerUbiBackgroundColor;
    }
}
