/*
 * Tracks parcels with the Prestige delivery service by building a tracking URL from the delivery's
 * tracking numbers, reading a tracking number back out of such a URL, and turning the JSON reply
 * into history entries. parseResponse reads the first element of the top-level array and walks its
 * TrackingEventHistory list. For each event it updates the estimated date when one parses, then
 * adds a history item with a timestamp and a location line. The location line is built with
 * separatorBetween, which leaves out the separator between two equal neighbouring parts.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;

import e.b.b.c.l.a.DeliveryHelper;

import g.a.a.g3.DateUtils;
import g.a.a.g3.HttpResponse;
import g.a.a.g3.JsonUtils;
import g.a.a.g3.Logger;
import g.a.a.o3.ProviderTask;

import java.util.Date;

import m.a.a.b.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prestige extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getNameId() {
        return R.string.Prestige;
    }

    @Override
    public int getTextColor() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColor() {
        return R.color.providerPrestigeBackgroundColor;
    }

    @Override
    public String getWebsiteUrl(final Delivery delivery, final int position) {
        return "http://www.prestigedelivery.com";
    }

    @Override
    public String getTrackingUrl(final Delivery delivery, final int position, final String language) {
        // The query value comes from getTrackingNumbers for this position, in the same
        // trackingNumbers form that extractIdFromUrl reads back.
        return String.format("http://www.prestigedelivery.com/TrackingHandler.ashx?trackingNumbers=%s", getTrackingNumbers(delivery, position));
    }

    @Override
    public void extractIdFromUrl(final Delivery delivery, final String url) {
        // Both checks must pass, otherwise the delivery is left unchanged; when they do, the
        // trackingNumbers parameter value becomes the tracking number.
        if (url.contains("prestigedelivery.com") && url.contains("trackingNumbers=")) {
            final String number = getUrlParameter(url, "trackingNumbers", false);
            delivery.setField(Delivery.TRACKING_NUMBER, number);
        }
    }

    @Override
    public void parseResponse(final HttpResponse response, final Delivery delivery, final int position, final ProviderTask<?, ?, ?> task) {
        try {
            // Only the first array element is read; an empty array, a body that is not an array or
            // a missing key throws JSONException, handled below.
            final JSONArray details = new JSONArray(response.body).getJSONObject(0).getJSONArray("TrackingEventHistory");

            for (int i = 0; i < details.length(); ++i) {
                final JSONObject detail = details.getJSONObject(i);

                // A null result sets nothing; otherwise each event with a date overwrites the
                // estimate, so the last such event wins.
                final RelativeDate estimatedDate = parseRelativeDate("M/d/yyyy", JsonUtils.getString(detail, "EstimatedDeliveryDate"));

                if (estimatedDate != null) {
                    DeliveryHelper.setEstimatedDate(delivery, position, estimatedDate);
                }

                final String event = detail.getString("EventCodeDesc");
                // The date and time arrive as separate fields and are joined with one space to fit
                // the M/d/yyyy h:mm a pattern.
                final Date serverDate = DateUtils.parseDate("M/d/yyyy h:mm a", String.format("%s %s", detail.getString("serverDate"), detail.getString("serverTime")));
                final String country = detail.getString("CountryCode");
                final String state = detail.getString("ELState");
                final String city = detail.getString("ELCity");
                final String zipcode = detail.getString("ELZip");

                // Example: city Reno, state NV, zip 89501 and country US give "Reno, NV 89501,
                // US".
                final String details2 = String.format("%s%s%s%s%s%s%s", city, separatorBetween(city, state, ", "), state, separatorBetween(state, zipcode, " "), zipcode, separatorBetween(zipcode, country, ", "), country);

                // Events before a failing one stay added, because the exception leaves the loop
                // and is only logged.
                addHistoryItem(serverDate, event, details2, delivery.getAdditionalInfo(), position, true, true);
            }
        } catch (final JSONException e) {
            Logger.getInstance(Deliveries.getContext()).d(getLogTag(), "JSONException", e);
        }
    }

    /**
     * Returns the separator unless both strings are equal, so two equal parts get nothing between
     * them.
     */
    public final String separatorBetween(final String str1, final String str2, final String separator) {
        return StringUtils.equals(str1, str2) ? "" : separator;
    }
}
