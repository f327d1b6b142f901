/*
 * Tracks shipments by posting the tracking number as an o_id form field, then reading the dated
 * list items of the returned HTML page. The service keeps no history. Each list item becomes one
 * status, dated by its leading day.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import parsing.HtmlScanner;

import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

public class A17PostService extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.A17PostService;
    }

    @Override
    public int getAltId() {
        return R.string.Short17PostService;
    }

    @Override
    public boolean supportsHistory() {
        return false;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.provider17PostServiceBackgroundColor;
    }

    @Override
    public String getUrl(final Delivery delivery, final int counter, final String data) {
        return "http://www.17postservice.com/shipment/";
    }

    @Override
    public RequestBody getRequestBody(final Delivery delivery, final int counter, final String data) {
        return RequestBody.create(TrackingUrlBuilder.build(delivery, counter, true, false, new StringBuilder("o_id=")), HttpDefaults.FORM);
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int counter, final ParseCallback<?, ?, ?> callback) {
        final HtmlScanner scanner = new HtmlScanner(response);
        // Replaces any whitespace before a tag starting with <l by a single line break, so each
        // item starts on its own line.
        scanner.replaceAll("[\\s]*<l", "\n<l");
        scanner.skipTo("shipment_box");
        while (scanner.hasMore) {
            // Each item is read up to its closing list tag but never past the end of the enclosing
            // div, so the search stays inside the shipment box.
            final String data = scanner.findBetween("<li>", "</li>", "</div>");
            // An item reads as a yyyy-MM-dd date, a space and free text, and it is split at the
            // first space. The cleaned text goes in as the second argument, with null in the slot
            // AlliedExp uses for its location.
            final String date = StringUtils.substringBefore(data, " ");
            final String location = TextUtils.clean(StringUtils.substringAfter(data, " "));
            addStatusParams(DateParser.parse("yyyy-MM-dd", date), location, null, delivery.getId(), counter, false, true);
        }
    }

}
