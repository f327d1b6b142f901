/*
 * Reads tracking results from a JSON query service and records status events and two delivery
 * details. onResponse takes the resultObject and walks trackInfos from last to first, adding
 * timestamped events with an optional location. It then loads the stored details for this delivery
 * and position and merges a sender and a recipient detail into them. supportsHistory returns
 * false, and getUrlDefault returns a fixed page without the tracking number.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;

import json.JsonUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import storage.DeliveryDetailStore;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

public class IMile extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.IMile;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerIMileBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerIMileTextColor;
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, @Nullable final String details) {
        return TrackingUrlBuilder.build(delivery, position,
                true, false,
                new StringBuilder("https://www.imile.com/saastms/mobileWeb/track/query?waybillNo="));
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int position) {
        return "https://www.imile.com/track";
    }

    @Override
    public boolean supportsHistory() {
        return false;
    }

    @Override
    public void onResponse(@NonNull final String response, final Delivery delivery,
            final int position, @NonNull final ParseCallback<?, ?, ?> callback) {
        try {
            final JSONObject json = new JSONObject(response);
            final JSONObject result = json.optJSONObject("resultObject");

            // Without a resultObject nothing is recorded, neither statuses nor details.
            if (result == null) {
                return;
            }

            // collect delivery status
            final JSONArray list = result.optJSONArray("trackInfos");

            // A missing trackInfos array skips only the events; the sender and recipient details
            // below are still written.
            if (list != null) {
                // iterate over statuses
                for (int i = list.length() - 1; i >= 0; i--) {
                    final JSONObject status = list.getJSONObject(i);
                    // Times use single-letter year, month, day, hour and minute fields, so
                    // unpadded parts are accepted.
                    final Date eventDate = DateParser.parse("y-M-d H:m", JsonUtils.getString(status, "time"));

                    String event = TextUtils.clean(JsonUtils.getString(status, "trackStageTx"));
                    final String eventDetail = TextUtils.clean(JsonUtils.getString(status, "content"));

                    // The detail text is appended in parentheses to the stage text; for example,
                    // stage "Delivered" with content "left at door" gives "Delivered (left at
                    // door)".
                    event = TextUtils.joinWrapped(event, eventDetail, " (", ")");
                    // The location is cut from the combined event text, taking the part between
                    // the full-width opening and closing bracket characters.
                    final String location = TextUtils.between(event, "\u3010", "\u3011", true);

                    addStatusParams(eventDate, event, location, delivery.getId(), position, false, true);
                }
            }

            // collect details
            final List<DeliveryDetail> details = DeliveryDetailStore.load(delivery.getId(), position, false);
            DeliveryDetail detail;

            // sendSite and dispatchStation are stripped of HTML before they become the Sender and
            // Recipient details.
            String sender = TextUtils.stripHtml(JsonUtils.getString(result, "sendSite"), true);
            detail = DeliveryDetailStore.create(delivery.getId(), position, R.string.Sender, sender);
            addOrMergeDetail(detail, delivery, details);

            String recipient = TextUtils.stripHtml(JsonUtils.getString(result, "dispatchStation"), true);
            detail = DeliveryDetailStore.create(delivery.getId(), position, R.string.Recipient, recipient);
            addOrMergeDetail(detail, delivery, details);
        } catch (final JSONException e) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
    }
}
