/*
 * Tracks items through a JSON endpoint that needs a form token taken from the provider's HTML
 * page. fetchBody first loads the localized tracking page from getUrlDefault and pulls out the
 * hidden __RequestVerificationToken and a language id. It then posts token, language and tracking
 * number as a form to the getUrl endpoint, with getHeaders adding a Referer and X-Requested-With.
 * onResponse reads either an error text or the InfoLines array of the JSON reply, and
 * onUrlDetected takes the tracking number from itemcode links.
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

import java.util.HashMap;

import language.LanguageChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

public class PostIL extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.PostIL;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostIL;
    }

    @Override
    public int getStringId() {
        return R.string.DisplayPostIL;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostIlBackgroundColor;
    }

    @Override
    public String getUrl(Delivery aDelivery, int aPosition, String aConfiguration) {
        return "https://israelpost.co.il/umbraco/Surface/ItemTrace/GetItemTrace";
    }

    @Override
    public HashMap<String, String> getHeaders(final String aUrl, final Delivery aDelivery, final int aPosition) {
        final HashMap<String, String> headers = new HashMap<>(2);
        // The Referer is the same localized page that fetchBody loads first, so both requests of
        // one lookup point at one page URL.
        headers.put("Referer", getUrlDefault(aDelivery, aPosition));
        headers.put("X-Requested-With", "XMLHttpRequest");
        return headers;
    }

    @Override
    public void onUrlDetected(final Delivery aDelivery, final String aUrl) {
        // Both checks must pass; a link on this host without itemcode= leaves the tracking id
        // unchanged.
        if (aUrl.contains("israelpost.co.il") && aUrl.contains("itemcode=")) {
            String d = extractUrlParam(aUrl, "itemcode", false);
            aDelivery.set(Delivery.TRACKING_ID, d);
        }
    }

    @Override
    public void onResponse(final String aResponse, final Delivery aDelivery, final int aPosition, final ParseCallback<?, ?, ?> aCallback) {
        try {
            final JSONObject data = new JSONObject(aResponse);
            final JSONObject response = data.optJSONObject("Result");
            // A reply without a Result object counts as a failure. ErrorDescription is preferred
            // and ErrorMessage is used only when that is blank. If both are blank, no error is
            // stored and no status is added.
            if (response == null) {
                String errorMessage = JsonUtils.getString(data, "ErrorDescription");
                if (StringUtils.isBlank(errorMessage)) {
                    errorMessage = JsonUtils.getString(data, "ErrorMessage");
                }

                if (StringUtils.isNotBlank(errorMessage)) {
                    errorMessage = TextUtils.clean(errorMessage);
                    aDelivery.set(Delivery.ERROR, errorMessage);
                }

                return;
            }
            final JSONObject eventsResult = response.optJSONObject("itemcodeinfo");
            // A missing itemcodeinfo or InfoLines ends parsing quietly, with no new statuses and
            // no error set.
            if (eventsResult == null) {
                return;
            }
            final JSONArray statusLines = eventsResult.optJSONArray("InfoLines");
            if (statusLines == null) {
                return;
            }
            // Lines come newest first, so walk them backwards
            for (int i = statusLines.length() - 1; i >= 0; i--) {
                final JSONArray statusLine = statusLines.getJSONArray(i);
                // Each line is an array holding at least date and status; shorter lines are
                // skipped. A third entry, when present, becomes the location, otherwise the
                // location is null.
                if (statusLine.length() >= 2) {
                    final String date = TextUtils.clean(statusLine.getString(0));
                    final String status = TextUtils.clean(statusLine.getString(1));
                    final String location = statusLine.length() > 2 ? TextUtils.clean(statusLine.getString(2)) : null;

                    // The pattern reads day first, then month, then year, with single-digit day
                    // and month allowed.
                    addStatusParams(DateParser.parse("d/M/y", date), status, location, aDelivery.getId(), aPosition, false, true);
                }
            }
        } catch (final JSONException e) {
            // A malformed reply or line stops the loop; statuses already added for later-listed
            // lines stay in place.
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
    }

    @Override
    public String fetchBody(String aUrl, RequestBody aRequest, String aUserAgent, String aEncoding, boolean aIncludeHeader, HashMap<String, String> aSessionHeader, CookieJar aSession, Delivery aDelivery, int aPosition, ParseCallback<?, ?, ?> aCallback) {
        // Load the tracking page first to obtain the verification token and language id
        String html = super.fetchBody(getUrlDefault(aDelivery, aPosition), null, aUserAgent, aEncoding, aIncludeHeader, aSessionHeader, aSession, aDelivery, aPosition, aCallback);
        // Without the page or its token the endpoint is never called and an empty body is
        // returned.
        if (StringUtils.isBlank(html)) {
            return "";
        }
        String token = TextUtils.between(html, "name=\"__RequestVerificationToken\" type=\"hidden\" value=\"", "\"", true);
        if (StringUtils.isBlank(token)) {
            return "";
        }
        // The id is the text after lcis= up to the next semicolon. When the page has none, a fixed
        // value is chosen from the app language: he and il share one value, ar has its own, and
        // all others get the default.
        String language = TextUtils.between(html, "lcis=", ";", true);
        if (StringUtils.isBlank(language)) {
            switch (LanguageChecker.getLanguage()) {
                case "he":
                case "il":
                    language = "1037";
                    break;
                case "ar":
                    language = "1";
                    break;
                default:
                    language = "1033";
                    break;
            }
        }
        // The form prefix ends in itemCode=, so the builder receives the form body up to the
        // tracking number. The token is URL-encoded because it goes into a form field. The same
        // aSession and headers are passed as for the page request.
        html = super.fetchBody(aUrl, RequestBody.create(TrackingUrlBuilder.build(aDelivery, aPosition, true, false, "__RequestVerificationToken=" + TextUtils.encode(token) + "&lcid=" + language + "&itemCode="), HttpDefaults.FORM), aUserAgent, aEncoding, aIncludeHeader, aSessionHeader, aSession, aDelivery, aPosition, aCallback);
        return html;
    }

    @Override
    public String getUrlDefault(final Delivery aDelivery, final int aPosition) {
        String path;
        // he and il share the localized path, ar has its own, and every other language uses
        // en/itemtrace. The prefix ends in ?itemcode=, the parameter onUrlDetected reads back.
        switch (LanguageChecker.getLanguage()) {
            case "he":
            case "il":
                path = "%D7%9E%D7%A2%D7%A7%D7%91-%D7%9E%D7%A9%D7%9C%D7%95%D7%97%D7%99%D7%9D";
                break;
            case "ar":
                path = "ar/itemtrace";
                break;
            default:
                path = "en/itemtrace";
                break;
        }

        return TrackingUrlBuilder.build(aDelivery, aPosition, true, false, "https://israelpost.co.il/" + path + "/?itemcode=");
    }
}
