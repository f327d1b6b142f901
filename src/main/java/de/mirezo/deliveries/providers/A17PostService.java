package de.mirezo.deliveries.providers;

import android.os.Parcelable;
import android.support.v4.media.StringBuilders;

import builders.TrackingUrlBuilder;

import callbacks.ParseCallback;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import html.HtmlScanner;

import http.HttpRequest;

import strings.StringUtils;

import util.DateParser;
import util.TextUtils;

/**
 * Provider that posts the tracking id and scrapes a list of status lines; no history is kept.
 */
public class A17PostService extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getNameResource() {
        return R.string.A17PostService;
    }

    @Override
    public int getShortNameResource() {
        return R.string.Short17PostService;
    }

    @Override
    public boolean supportsHistory() {
        return false;
    }

    @Override
    public int getTextColorResource() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorResource() {
        return R.color.provider17PostServiceBackgroundColor;
    }

    @Override
    public String getUrl(final Delivery delivery, final int counter, final String data) {
        return "http://www.17postservice.com/shipment/";
    }

    @Override
    public HttpRequest getRequestBody(final Delivery delivery, final int counter, final String data) {
        // Form body is "o_id=" followed by the tracking id.
        return HttpRequest.create(TrackingUrlBuilder.build(delivery, counter, true, false, StringBuilders.of("o_id=")), HttpDefaults.DEFAULT);
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int counter, final ParseCallback<?, ?, ?> callback) {
        final HtmlScanner scanner = new HtmlScanner(response);
        // Puts every list tag on its own line so the extracts below do not run across items.
        scanner.replaceAll("[\\s]*<l", "\n<l");
        scanner.seek("shipment_box");
        while (scanner.found) {
            // Each item reads "date place"; extraction stops at the closing div of the box.
            final String data = scanner.extract("<li>", "</li>", "</div>");
            // Text before the first space is the date; the rest is used as the status text with no
            // separate location.
            final String date = StringUtils.substringBefore(data, " ");
            final String location = TextUtils.clean(StringUtils.substringAfter(data, " "));
            addStatusParams(DateParser.parse("yyyy-MM-dd", date), location, null, delivery.getId(), counter, false, true);
        }
    }

}
