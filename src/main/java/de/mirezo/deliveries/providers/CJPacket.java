/*
 * Queries the CJ dropshipping logistics JSON endpoint with a POST body that carries the tracking
 * id. Only the first entry of the "result" array is used. It supplies Service, Sender and
 * Recipient details, which are merged with the details already stored, and one status per element
 * of its "route" array. getUrlDefault gives the public site rather than the API endpoint.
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

import java.util.List;

import storage.DeliveryDetailStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;

import de.mirezo.deliveries.network.HttpDefaults;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

public class CJPacket extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public String getUrlDefault(final Delivery delivery, final int taxNumber) {
        return "https://cjpacket.com";
    }

    @Override
    public String getUrl(final Delivery delivery, final int taxNumber, final String config) {
        return "https://logistics.cjdropshipping.com/SearchDingdan.json";
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int taxNumber, final ParseCallback<?, ?, ?> parseCallback) {
        try {
            final JSONObject json = new JSONObject(response);
            final JSONArray result = json.optJSONArray("result");
            // A missing or empty result array adds nothing.
            if (result == null || result.length() < 1) {
                return;
            }
            final JSONObject packet = result.getJSONObject(0);
            // Existing details are loaded once and shared by all three merges below, so each merge
            // sees the stored values.
            final List<DeliveryDetail> details = DeliveryDetailStore.load(delivery.getId(), taxNumber, false);

            String val = JsonUtils.getString(packet, "LOGISTIC_NAME");
            val = TextUtils.stripHtml(val, true);
            addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), taxNumber, R.string.Service, val), delivery, details);

            val = JsonUtils.getString(packet, "shopName");
            val = TextUtils.stripHtml(val, true);
            String val2 = JsonUtils.getString(packet, "fromCode");
            val2 = TextUtils.stripHtml(val2, true);
            // Sender joins shop name and origin code with ", ", for example "Shop, CN".
            addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), taxNumber, R.string.Sender, TextUtils.join(val, val2, ", ")), delivery, details);

            val = JsonUtils.getString(packet, "destcode");
            val = TextUtils.stripHtml(val, true);
            addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), taxNumber, R.string.Recipient, val), delivery, details);

            final JSONArray route = packet.optJSONArray("route");
            // Without a route array the details above are kept, but no statuses are added.
            if (route == null) {
                return;
            }
            // The route is walked from the last element to the first.
            for (int n = route.length() - 1; n >= 0; n--) {
                final JSONObject step = route.getJSONObject(n);
                addStatusParams(DateParser.parse("yyyy-MM-dd HH:mm", JsonUtils.getString(step, "acceptTime")),
                        JsonUtils.getString(step, "remark"),
                        JsonUtils.getString(step, "acceptAddress"),
                        delivery.getId(), taxNumber, false, true);
            }
        } catch (final JSONException e) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }

    }

    @Override
    public int getId() {
        return R.string.CJPacket;
    }

    @Override
    public RequestBody getRequestBody(final Delivery delivery, final int taxNumber, final String config) {
        // For tracking id X the body is {"list":["X"]}.
        final String body = TrackingUrlBuilder.build(delivery, taxNumber, false, false, new StringBuilder("{\"list\":[\""), "\"]}");
        return RequestBody.create(body, HttpDefaults.JSON);
    }

    @Override
    public boolean supportsHistory() {
        return false;
    }

    @Override
    public int getAltId() {
        return R.string.ShortCJPacket;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerCjPacketBackgroundColor;
    }
}
