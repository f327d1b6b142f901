/*
 * Queries Pony Express tracking through an AJAX endpoint that takes the id as a trace_ids[] form
 * field. The JSON reply holds a result object keyed by tracking id, and the events inside it sit
 * under numbered tariff keys. onResponse reads these events in order and adds one status per
 * event, choosing Russian or English fields by the app language. getUrlDefault gives the browser
 * tracking page, which also serves as the Referer header. onUrlDetected accepts three link
 * parameter names for the id.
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

import java.util.Date;
import java.util.HashMap;

import language.LanguageChecker;

import storage.TrackingNumbers;

import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

public class PonyExpress extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.PonyExpress;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPonyExpress;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPonyExpressBackgroundColor;
    }

    @Override
    public String getUrl(Delivery pDelivery, int pIndex, String pLocale) {
        return "http://www.ponyexpress.ru/local/ajax/track.php";
    }

    @Override
    public RequestBody getRequestBody(Delivery pDelivery, int pIndex, String pLocale) {
        return RequestBody.create(TrackingUrlBuilder.build(pDelivery, pIndex, true, false, new StringBuilder("trace_ids[]=")), HttpDefaults.FORM);
    }

    @Override
    public String getUrlDefault(final Delivery pDelivery, final int pIndex) {
        return "http://www.ponyexpress.ru/support/servisy-samoobsluzhivaniya/track/";
    }

    @Override
    public boolean supportsHistory() {
        return false;
    }

    @Override
    public HashMap<String, String> getHeaders(final String pUrl, final Delivery pDelivery, final int pIndex) {
        final HashMap<String, String> headers = new HashMap<>(2);
        headers.put("X-Requested-With", "XMLHttpRequest");
        headers.put("Referer", "http://www.ponyexpress.ru/support/servisy-samoobsluzhivaniya/track/");
        return headers;
    }

    @Override
    public void onResponse(final String pResponse, final Delivery pDelivery, final int pIndex, final ParseCallback<?, ?, ?> pParseCallback) {
        // Languages other than Russian read the fields ending in Eng, for example EventTypeEng
        // instead of EventType.
        final String suffix = LanguageChecker.isLanguage("ru") ? "" : "Eng";
        // Whitespace in the id is collapsed before it is used as the key into result. A missing
        // key throws JSONException, which is logged, and no statuses are added.
        final String trackNum = StringUtils.normalizeSpace(TrackingNumbers.getTrackingId(pDelivery, pIndex, false, false));
        try {
            JSONObject json = new JSONObject(pResponse).getJSONObject("result").getJSONObject(trackNum);

            int i = 0;
            JSONObject jsonTariff;
            // Keys run tariff, 1:tariff, 2:tariff and so on. The loop stops at the first missing
            // index, so a gap ends the reading.
            while ((jsonTariff = json.optJSONObject((i > 0 ? i + ":" : "") + "tariff")) != null) {
                // The event date is read with getString, so a missing date throws and stops the
                // loop.
                final String statusDate = jsonTariff.getString("EventDT");
                String statusTime = JsonUtils.getString(jsonTariff, "EventTM");
                final String eventType = JsonUtils.getString(jsonTariff, "EventType" + suffix);
                final String consignee = JsonUtils.getString(jsonTariff, "Consignee" + suffix);
                // A missing time is taken as midnight, so the combined pattern still matches.
                if (StringUtils.isEmpty(statusTime)) {
                    statusTime = "00:00";
                }
                final Date d = DateParser.parse("dd.MM.yyyy HH:mm", statusDate + " " + statusTime);

                // The status text is the event type, followed by the consignee wrapped in " (" and
                // ")".
                addStatusParams(d, TextUtils.joinWrapped(eventType, consignee, " (", ")"), null, pDelivery.getId(), pIndex, false, true);
                ++i;
            }
        } catch (JSONException e) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
    }

    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
        if (pUrl.contains("ponyexpress.ru")) {
            // The bracketed pnum[]= form is tested before plain pnum=; trace_ids[] matches the
            // field name used by getRequestBody.
            if (pUrl.contains("pnum[]=")) {
                final String trackNum = extractUrlParam(pUrl, "pnum[]", false);
                pDelivery.set(Delivery.TRACKING_ID, trackNum);
            } else if (pUrl.contains("trace_ids[]=")) {
                final String trackNum = extractUrlParam(pUrl, "trace_ids[]", false);
                pDelivery.set(Delivery.TRACKING_ID, trackNum);
            } else if (pUrl.contains("pnum=")) {
                final String trackNum = extractUrlParam(pUrl, "pnum", false);
                pDelivery.set(Delivery.TRACKING_ID, trackNum);
            }
        }
    }
}
