/*
 * Base class for providers that share one tracking backend and differ only in the service name
 * each subclass returns from getServiceName. A normal fetch requests the JSON endpoint built by
 * getUrl, sending the headers from getHeaders. onResponse then picks the matching shipment, turns
 * its events and current status into status entries through addEvent, and stores recipient,
 * sender, product, weight and dimensions as details. fetchAlternate runs the same request itself.
 * On HTTP 403 it clears the cookies of both the WebView and the OkHttp jar and starts a captcha
 * task on the UI thread. Cookies persist per provider name through getSession.
 */
package de.mirezo.deliveries.providers;

import android.webkit.CookieManager;

import logging.Logger;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.network.HttpDefaults;

import json.JsonUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import storage.DeliveryDetailStore;
import storage.StatusFactory;
import storage.TrackingNumbers;

import okhttp3.CookieJar;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tc.CookieStorage;

import captcha.CaptchaRefreshTask;

import tasks.ParseCallback;

import util.Broadcasts;
import helpers.DateParser;
import helpers.TextUtils;

public abstract class DHLUnifiedAPI extends Provider {

    public static final int NO_OPTIONS = 0;

    @Override
    public CookieJar getSession() {
        // Each call builds a new jar, but its storage is named "CookieJar_" plus getName(), so
        // instances of the same provider use the same saved cookie store. The anonymous subclass
        // pins the storage version at 1.
        return new PersistentCookieJar(new SetCookieCache(), new CookieStorage(Deliveries.getContext(), "CookieJar_" + getName(), false) {
            @Override
            public int getVersion() {
                return 1;
            }
        });
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String html) {
        final Locale locale = Locale.getDefault();
        // The tracking id and the device locale go into the query. A device set to German in
        // Germany gives language=de and requesterCountryCode=DE. A locale without a country sends
        // that parameter empty. The html argument is not used.
        return "https://www.dhl.com/utapi?trackingNumber=" + TrackingNumbers.getTrackingId(delivery, position, true, false)
                + "&language=" + locale.getLanguage() + "&requesterCountryCode=" + locale.getCountry();
    }

    @Override
    public HashMap<String, String> getHeaders(final String url, final Delivery delivery, final int position) {
        final HashMap<String, String> headers = new HashMap<>(4);
        headers.put("Accept", "*/*");
        // The device language is listed first, with English as weighted fallbacks, e.g.
        // "fr,en-US;q=0.9,en;q=0.8" on a French device.
        headers.put("Accept-Language", Locale.getDefault().getLanguage() + ",en-US;q=0.9,en;q=0.8");
        headers.put("Connection", "keep-alive");
        // The Referer names the tracking page of this subclass's service, so it changes with
        // getServiceName().
        headers.put("Referer", "https://www.dhl.com/global-en/home/tracking/tracking-" + getServiceName() + ".html?tracking-id="
                + TrackingNumbers.getTrackingId(delivery, position, true, false) + "&submit=1");
        return headers;
    }

    @Override
    public void onResponse(final String html, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        try {
            // Malformed JSON, or a failing getJSONObject, throws JSONException, which is only
            // logged below. Statuses and details handed over before the failure are not rolled
            // back here.
            final JSONObject json = new JSONObject(html);
            final JSONArray shipments = json.optJSONArray("shipments");
            // With no shipments the method returns without touching the delivery.
            if (shipments == null || shipments.length() < 1) {
                return;
            }

            // Prefer the shipment of this provider's service, fall back to the first one
            final String serviceName = getServiceName();
            JSONObject jsonShipment = shipments.getJSONObject(0);
            // A candidate whose service is missing or different never matches, because
            // equalsIgnoreCase is false for null. If nothing matches, index 0 stays selected.
            for (int i = 0; i < shipments.length(); i++) {
                final JSONObject jsonShipmentCandidate = shipments.getJSONObject(i);
                if (serviceName.equalsIgnoreCase(JsonUtils.getString(jsonShipmentCandidate, "service"))) {
                    jsonShipment = shipments.getJSONObject(i);
                    break;
                }
            }

            final JSONArray jsonEvents = jsonShipment.optJSONArray("events");
            if (jsonEvents != null) {
                // Events are walked from the last array index to the first, the reverse of
                // response order, and each goes through addEvent.
                for (int i = jsonEvents.length() - 1; i >= 0; i--) {
                    final JSONObject jsonEvent = jsonEvents.getJSONObject(i);
                    addEvent(jsonEvent, delivery, position);
                }
            }

            // The shipment's current status is added after all events as one more entry. addEvent
            // ignores it when the object is absent.
            final JSONObject jsonStatus = jsonShipment.optJSONObject("status");
            addEvent(jsonStatus, delivery, position);

            // Existing details are loaded once and passed to every addOrMergeDetail call below.
            final List<DeliveryDetail> existingDetails = DeliveryDetailStore.load(delivery.getId(), position, false);
            // buildAddress gives null when destination or its address object is missing, and that
            // null is still passed as the detail value.
            final String recipient = buildAddress(jsonShipment.optJSONObject("destination"));
            addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Recipient, recipient), delivery, existingDetails);

            final String sender = buildAddress(jsonShipment.optJSONObject("origin"));
            addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Sender, sender), delivery, existingDetails);

            final JSONObject details = jsonShipment.optJSONObject("details");
            if (details != null) {
                final JSONObject product = details.optJSONObject("product");
                if (product != null) {
                    final String service = JsonUtils.getString(product, "productName");
                    addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Service, service), delivery, existingDetails);
                }

                final JSONObject weight = details.optJSONObject("weight");
                if (weight != null) {
                    // The factor 1.0 leaves the value unscaled. The unit text from the response is
                    // passed along with it.
                    addParsedWeight(JsonUtils.getString(weight, "value"), 1.0, JsonUtils.getString(weight, "unitText"), delivery, position, existingDetails);
                }

                final JSONObject dimensions = details.optJSONObject("dimensions");
                if (dimensions != null) {
                    final String dimensionLength = formatMeasurement(dimensions.optJSONObject("length"));
                    final String dimensionWidth = formatMeasurement(dimensions.optJSONObject("width"));
                    final String dimensionHeight = formatMeasurement(dimensions.optJSONObject("height"));
                    // Each side is value plus unit with no space, so length {value 30, unitText
                    // cm} gives "30cm". Joining with " x " yields "30cm x 20cm x 10cm".
                    final String dimensionsString = TextUtils.join(dimensionLength, TextUtils.join(dimensionWidth, dimensionHeight, " x "), " x ");
                    addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Dimensions, dimensionsString), delivery, existingDetails);
                }
            }
        } catch (final JSONException je) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", je);
        }
    }

    @Override
    public boolean fetchAlternate(final Delivery delivery, final int position, final String requestUrl, final CookieJar sessionClient, final ParseCallback<?, ?, ?> parseCallback) {
        // The URL is rebuilt from the delivery rather than taken from requestUrl. The same headers
        // as a normal fetch are sent through the given session.
        final String url = getUrl(delivery, position, null);
        try {
            final Response responseCaptcha = executeRequest(url, null, null, true, getHeaders(url, delivery, position), null, sessionClient, delivery, position, parseCallback);
            // A 403 answer is handled as the captcha challenge. Any other code falls through to
            // parsing.
            if (responseCaptcha.code() == 403) {
                // Blocked by a captcha: reset the cookies and let the user solve it on the UI thread
                if (parseCallback.activity != null) {
                    // Both the browser cookies for the domain and the OkHttp jar are emptied, so
                    // the captcha starts without old cookies on either side. The cast requires
                    // sessionClient to be a PersistentCookieJar, as getSession() returns.
                    HttpDefaults.clearCookies(CookieManager.getInstance(), ".dhl.com");
                    ((PersistentCookieJar) sessionClient).clear();
                    parseCallback.activity.runOnUiThread(new CaptchaRefreshTask(this, parseCallback, delivery, position,
                            Collections.singletonList(new HttpDefaults.CookieSpec("https://www.dhl.com", ".dhl.com", "/")), sessionClient));
                    // true here only means the captcha flow was started. CaptchaRefreshTask runs later
                    // on the UI thread.
                    return true;
                } else {
                    // Without an activity there is no UI to show the captcha, so the fetch reports
                    // failure.
                    return false;
                }
            }

            final String html = readResponseBody(responseCaptcha);
            // A cancelled task or an empty body returns false before anything is parsed.
            if (parseCallback.isCancelled() || StringUtils.isEmpty(html)) {
                return false;
            }

            // After a successful parse, the tracking numbers are refreshed and the
            // captcha-completed broadcast is sent. This happens only on this non-403 path.
            onResponse(html, delivery, position, parseCallback);
            TrackingNumbers.refresh(delivery);
            Broadcasts.send("de.mirezo.deliveries.CAPTCHA_REFRESH_COMPLETED");
        } catch (final IOException e) {
            // A failed request or body read reports false.
            return false;
        }

        return true;
    }

    @Override
    public boolean isCainiao() {
        return true;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerDhlTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerDhlBackgroundColor;
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int position) {
        // This is the page shown to the user, as opposed to the JSON endpoint from getUrl.
        return "https://www.dhl.com/global-en/home/tracking.html?tracking-id="
                + TrackingNumbers.getTrackingId(delivery, position, true, false) + "&submit=1";
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // Only tracking-page URLs of this subclass's own service are matched. The id is stored as
        // the tracking id.
        if (url.contains("dhl.com") && url.contains(getServiceName()) && url.contains("tracking-id=")) {
            final String trackingNumber = extractUrlParam(url, "tracking-id", false);
            delivery.set(Delivery.TRACKING_ID, trackingNumber);
        }
    }

    /**
     * This is the service key of the subclass. It selects the shipment in onResponse, appears in
     * the Referer header and filters URLs in onUrlDetected.
     */
    public abstract String getServiceName();

    public final String formatMeasurement(final JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        // Value and unit are joined with an empty separator, e.g. "2.5" and "kg" give "2.5kg".
        return TextUtils.join(JsonUtils.getString(jsonObject, "value"), JsonUtils.getString(jsonObject, "unitText"), "");
    }

    public final String buildAddress(final JSONObject jsonObject) {
        String address = null;
        if (jsonObject != null) {
            final JSONObject jsonAddress = jsonObject.optJSONObject("address");
            if (jsonAddress != null) {
                // The country name is preferred. The country code is used only when the name is
                // empty after HTML stripping.
                final String country = TextUtils.stripHtml(JsonUtils.getString(jsonAddress, "country"), true);
                final String countryCode;
                if (StringUtils.isEmpty(country)) {
                    countryCode = TextUtils.stripHtml(JsonUtils.getString(jsonAddress, "countryCode"), true);
                } else {
                    countryCode = country;
                }
                // The first two parameters are passed as null. Locality, postal code, city, state
                // and country are each HTML-stripped before formatting.
                address = formatAddress(null, null,
                        TextUtils.stripHtml(JsonUtils.getString(jsonAddress, "addressLocality"), true),
                        TextUtils.stripHtml(JsonUtils.getString(jsonAddress, "postalCode"), true),
                        TextUtils.stripHtml(JsonUtils.getString(jsonAddress, "city"), true),
                        TextUtils.stripHtml(JsonUtils.getString(jsonAddress, "state"), true),
                        countryCode);
            }
        }
        // This is null when the object or its address is absent.
        return address;
    }

    public final void addEvent(final JSONObject jsonEvent, final Delivery delivery, final int position) {
        if (jsonEvent == null) {
            return;
        }

        final String rawDate = JsonUtils.getString(jsonEvent, "timestamp");
        // The description wins and the status field is the fallback. defaultString turns a missing
        // value into "", so status is never null.
        String status = StringUtils.defaultString(JsonUtils.getString(jsonEvent, "description"));
        if (StringUtils.isEmpty(status)) {
            status = StringUtils.defaultString(JsonUtils.getString(jsonEvent, "status"));
        }

        final String address = buildAddress(jsonEvent.optJSONObject("location"));
        // The lenient pattern covers year, month, day, a literal T, hour and minute only.
        final Date date = DateParser.parse("y-M-d'T'H:m", rawDate);

        // Skip repeated "en route" events
        if (StringUtils.equalsAny(status, "en route", "unterwegs")) {
            // Only these two exact spellings are recognised, case-sensitively. The event is
            // dropped only when the latest stored status is also one of them, so the first of a
            // run is kept.
            final Status latestStatus = StatusFactory.findLatest(delivery.getId(), position, false, false, Status.DATE);
            if (latestStatus != null && StringUtils.equalsAny(latestStatus.getText(), "en route", "unterwegs")) {
                return;
            }
        }

        addStatusParams(date, status, address, delivery.getId(), position, false, true);
    }

    @Override
    public String transformUrl(final String url) {
        // Three location strings are mapped to one fixed street address. Any other input, null
        // included, is returned unchanged.
        if (StringUtils.equalsAny(url, "IPZ-Ffm", "IPZ Frankfurt", "DEFRAA")) {
            return "Flughafen Gebäude 190, 60549 Frankfurt am Main";
        }
        return url;
    }
}
