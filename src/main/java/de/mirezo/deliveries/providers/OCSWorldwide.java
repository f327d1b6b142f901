/*
 * Tracks OCS Worldwide shipments by posting the tracking number as JSON to a page method, then
 * scraping the HTML fragment that comes back. getUrlDefault is the human tracking page, used as
 * Referer and matched by onUrlDetected, while getUrl is the fixed POST endpoint fed by
 * getRequestBody. fetchBody unwraps the reply's d field before onResponse walks the table rows
 * into statuses.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import language.LanguageChecker;

import storage.TrackingNumbers;

import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import builders.StatusAdder;
import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

import parsing.HtmlScanner;

import de.mirezo.deliveries.network.HttpDefaults;

public class OCSWorldwide extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.OCSWorldwide;
    }

    @Override
    public int getAltId() {
        return R.string.ShortOCSWorldwide;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerOcsWorldwideBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int position) {
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("https://www.ocsworldwide.co.uk/Tracking.aspx?")
                        .append("cwb="));
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String concatTrackingNumber) {
        return "https://www.ocsworldwide.co.uk/Tracking.aspx/getTrack";
    }

    @Override
    public RequestBody getRequestBody(final Delivery delivery, final int position, final String concatTrackingNumber) {
        // Only German is passed through; every other device language asks for English, so the body
        // reads {"cwbno":"<number>","lang":"en"}.
        String language = Locale.getDefault().getLanguage();
        if (!"de".equals(language)) {
            language = "en";
        }
        return RequestBody.create(new StringBuilder("{\"cwbno\":\"").append(TrackingNumbers.getTrackingId(delivery, position, false, false)).append("\",\"lang\":\"").append(language).append("\"}").toString(), HttpDefaults.JSON);
    }

    @Override
    public HashMap<String, String> getHeaders(final String url, final Delivery delivery, final int position) {
        final HashMap<String, String> headers = new HashMap<>(1);
        headers.put("Referer", getUrlDefault(delivery, position));
        return headers;
    }

    @Override
    public String fetchBody(final String url, final RequestBody httpRequest, final String loadingMessage, final String encoding, final boolean cookies, final HashMap<String, String> headers,
                            final CookieJar context, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
        String body = super.fetchBody(url, httpRequest, loadingMessage, encoding, cookies, headers, context, delivery, position, callback);
        try {
            // The service wraps its HTML inside a JSON object under d; if the body is not such
            // JSON or lacks d, the exception is ignored and the body is returned as fetched.
            body = new JSONObject(body).getString("d");
        } catch (JSONException ignored) {
        }
        return body;
    }

    @Override
    public void onResponse(final String html, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
        final ArrayList<Status> statuses = new ArrayList<>();
        // Drops valign='top' attributes before a closing > and breaks the text between adjacent
        // tags, so markers like 120px'> match one cell each.
        final HtmlScanner column = new HtmlScanner(html.replaceAll("[\\s]*valign='top'[\\s]*>", ">").replace("><", ">\n<"));
        // Text before the first h2 is skipped, and every later search stops at the Destination
        // heading, which marks the end of the event rows.
        column.skipTo("<h2>");
        while (column.hasMore) {
            // Each row yields, in order, a date cell ending in 120px', a time cell ending in 0px'
            // and a left-aligned location cell.
            final String date = column.findBetween("120px'>", "</td>", "<h4>Destination</h4>"),
                    time = column.findBetween("0px'>", "</td>", "<h4>Destination</h4>");
            final String location = TextUtils.clean(column.findBetween("left'>", "</td>", "<h4>Destination</h4>"));
            // On a German device the month names are translated first, then date and time are
            // joined with a space to fit dd MMM yyyy HH:mm; an unparsable string reaches
            // StatusAdder as null.
            StatusAdder.add(delivery, DateParser.parse("dd MMM yyyy HH:mm",
                    new StringBuilder(LanguageChecker.isLanguage("de") ? DateParser.translateMonths(date) : date).append(" ").append(time).toString()), location, null,
                    position, statuses);
            // Moving to the next tr before the Destination heading advances the loop, which ends
            // once the scanner reports no more text.
            column.skipTo("<tr", "<h4>Destination</h4>");
        }
        addStatuses(statuses, true, false, true);
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        if (url.contains("ocsworldwide.co.uk") && url.contains("cwb=")) {
            final String trackingId = extractUrlParam(url, "cwb", false);
            delivery.set(Delivery.TRACKING_ID, trackingId);
        }
    }
}
