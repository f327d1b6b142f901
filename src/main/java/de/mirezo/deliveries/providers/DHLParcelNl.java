/*
 * Tracks parcels through a GraphQL endpoint queried with a GET request. getUrl fills the tracking
 * code, an optional post code and a locale into the JSON variables of a fixed query. onResponse
 * walks the nested event groups of the trackAndTrace result into statuses. onUrlDetected reads the
 * tracking code from the tc or tt parameter of a pasted link and the post code from pc.
 * getUrlDefault rebuilds such a link for display. A JSONException is logged and ends parsing.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import json.JsonUtils;

import language.LanguageChecker;

import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

public class DHLParcelNl extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId () {
        return R.string.DisplayDHLParcelNl;
    }

    @Override
    public String getUrl (final Delivery delivery, final int position, final String extra) {
        final String postCode = TrackingNumbers.getPostCode(delivery, position, false, false);
        String validPostCode = "";
        // The post code is optional and left empty when absent. Otherwise spaces are removed and
        // letters upper-cased before encoding, so "1234 ab" becomes "1234AB".
        if (StringUtils.isNotEmpty(postCode)) {
            validPostCode = TextUtils.encode(StringUtils.deleteWhitespace(postCode).toUpperCase());
        }
        // The tracking code is trimmed and percent-encoded because it is placed inside the encoded
        // JSON variables.
        final String trackingId = TextUtils.encode(StringUtils.trim(TrackingNumbers.getTrackingId(delivery, position, false, false)));
        final String lc = LanguageChecker.isLanguage("nl") ? "nl-NL" : "en-NL";
        // The fixed prefix is the whole percent-encoded query text, followed by the variables
        // object open up to the trackingCode value. The appends below close each string and add
        // the next key, giving {"trackingCode":"…","postcode":"…","locale":"…","role":"receiver"}.
        final String url = "https://track-and-trace.dhlparcel.nl/graphql?query=query%20TrackAndTrace($trackingCode:String!$postcode:String$locale:String$role:RoleVariant$environment:EnvironmentVariant$timeTravelOffset:Int$overrideIntervenable:Boolean)%7BtrackAndTrace(trackingCode:$trackingCode%20postcode:$postcode%20locale:$locale%20role:$role%20environment:$environment%20timeTravelOffset:$timeTravelOffset%20overrideIntervenable:$overrideIntervenable)%7BqueryVariant%20barcode%20shipmentVariant%20pointInTimeVariant%20pointInTime%20pointInTimeInterval%7Bfrom%20to%7DinitialDestination%7B__typename%20address%7Bstreet%20houseNumber%20addition%20postalCode%20city%20countryCode%20lines%7Dcode%20name%20locationVariant%7DlastKnownDestination%7B__typename%20address%7Bstreet%20houseNumber%20addition%20postalCode%20city%20countryCode%20lines%7Dcode%20name%20locationVariant%7Dshipper%7B__typename%20address%7Bstreet%20houseNumber%20addition%20postalCode%20city%20countryCode%20lines%7DcontactName%20name%20terminalCode%7Dreceiver%7B__typename%20address%7Bstreet%20houseNumber%20addition%20postalCode%20city%20countryCode%20lines%7DcontactName%20name%7Dsignature%20signedBy%20intervenable%20servicePoint%7BservicePointId%20name%20address%7Bstreet%20houseNumber%20addition%20postalCode%20city%20countryCode%7DgeoLocation%7Blatitude%20longitude%7DopeningTimes%7Bfrom%20to%20dayOfWeek%7DclosurePeriods%7Bfrom%20to%7D%7Dtimeline%7Bstage%20translatedStage%20completed%20exception%7Devents%7Bstage%20translatedStage%20events%7Bevent%20translatedEvent%20timestamp%20exception%20note%7D%7DeventsTotal%20showAsReturn%7D%7D&variables=%7B%22trackingCode%22:%22";

        return new StringBuilder(url)
                        .append(trackingId)
                        .append("%22,%22postcode%22:%22")
                        .append(validPostCode)
                        .append("%22,%22locale%22:%22")
                        .append(lc)
                        .append("%22,%22role%22:%22receiver%22%7D")
                        .toString();
    }

    @Override
    public void onResponse (final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        try {
            final JSONObject resp = new JSONObject(response);
            final JSONObject data = resp.optJSONObject("data");

            // optJSONObject yields null for a missing or non-object key, so a reply without data
            // or trackAndTrace ends quietly without statuses.
            if (data == null) return;

            final JSONObject trackAndTrace = data.optJSONObject("trackAndTrace");
            if (trackAndTrace == null) return;

            // Unlike the checks above, getJSONArray throws when events is missing, which lands in
            // the catch block and is logged.
            final JSONArray events = trackAndTrace.getJSONArray("events");

            // Both the stage groups and the events inside each group are walked from last to
            // first, so statuses are added in reverse of the response order.
            for (int i = events.length() - 1; i >= 0; --i) {
                final JSONObject event = events.getJSONObject(i);

                // A group without an inner events array adds nothing.
                final JSONArray eventsArray = event.optJSONArray("events");
                if (eventsArray != null) {
                    for (int j = eventsArray.length() - 1; j >= 0; --j) {
                        final JSONObject event2 = eventsArray.getJSONObject(j);

                        String translatedEvent = TextUtils.clean(JsonUtils.getString(event2, "translatedEvent"));
                        String time = JsonUtils.getString(event2, "timestamp");
                        String note = TextUtils.clean(JsonUtils.getString(event2, "note"));

                        // Only up to the minutes of the timestamp is read by the pattern. A note
                        // is wrapped in " (" and ")" after the event text, and no location is
                        // passed.
                        addStatusParams(DateParser.parse("yyyy-MM-dd'T'HH:mm", time), TextUtils.joinWrapped(translatedEvent, note, " (", ")"), null, delivery.getId(), position, false, true);
                    }
                }
            }
        } catch (final JSONException e) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
    }

    @Override
    public int getId () {
        return R.string.DHLParcelNl;
    }

    @Override
    public int getAltId () {
        return R.string.ShortDHLParcelNl;
    }

    @Override
    public int getTextColorId () {
        return R.color.providerDhlTextColor;
    }

    @Override
    public void onUrlDetected (final Delivery delivery, final String url) {
        // tc is preferred over tt. If neither is present, the tracking id is left as it was.
        if (url.contains("dhlparcel.nl")) {
            String txt = "tc=";
            String trackingId;
            if (url.contains(txt)) {
                trackingId = extractUrlParam(url, "tc", false);
                delivery.set(Delivery.TRACKING_ID, trackingId);
            } else {
                txt = "tt=";
                if (url.contains(txt)) {
                    trackingId = extractUrlParam(url, "tt", false);
                    delivery.set(Delivery.TRACKING_ID, trackingId);
                }
            }

            // The post code is read only when the delivery has a tracking id, whether set just now
            // or before, and the link carries pc.
            if (StringUtils.isNotEmpty(delivery.getTrackingId()) && url.contains("pc=")) {
                final String postCode = extractUrlParam(url, "pc", false);
                delivery.set(Delivery.POST_CODE, postCode);
            }
        }
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerDhlBackgroundColor;
    }

    @Override
    public boolean isCanpar() {
        return true;
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int position) {
        // The post code gets the same normalisation as in getUrl and is passed as the suffix after
        // the tracking number.
        final String postCode = TrackingNumbers.getPostCode(delivery, position, false, false);
        String postParam = "";
        if (StringUtils.isNotEmpty(postCode)) {
            postParam = "&pc=" + TextUtils.encode(StringUtils.deleteWhitespace(postCode).toUpperCase());
        }

        String url = "https://www.dhlparcel.nl/";
        url += LanguageChecker.isLanguage("nl") ? "consument/volg-je-pakket?lc=nl-NL" : "en/follow-your-shipment?lc=en-NL";
        url += "&tc=";

        return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder(url), postParam);
    }
}
