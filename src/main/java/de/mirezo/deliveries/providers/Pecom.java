/*
 * Fetches and parses cargo status from the Pecom web cabinet. getUrl gives a fixed endpoint,
 * getRequestBody posts the tracking id as the cargoCodes form field, and getHeaders marks the call
 * as an XMLHttpRequest; getUrlDefault builds a browser link that carries the id. onResponse scans
 * the returned HTML twice from the same start markers: first for the cargo status text, then for
 * the parameter table that supplies the estimated date, weight and cargo name. onUrlDetected reads
 * a tracking id back out of a pasted Pecom link.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import storage.DeliveryDetailStore;
import storage.StatusFactory;
import storage.TrackingNumbers;

import helpers.ResourceText;
import helpers.TextUtils;


import org.apache.commons.lang3.StringUtils;

import builders.TrackingUrlBuilder;
import builders.HeaderMapBuilder;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Pecom extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.Pecom;
    }

    @Override
    public int getStringId() {
        return R.string.DisplayPecom;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerPecomTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public String getUrl(final Delivery delivery, final int pIndex, final String pLocale) {
        return "https://kabinet.pecom.ru/cargostatus/status";
    }

    @Override
    public String getUrlDefault(final Delivery pDelivery, final int pIndex) {
        // The id goes into the codes query parameter and is followed by a fixed multiple=False
        // suffix, so this link shows a single shipment in a browser.
        return TrackingUrlBuilder.build(pDelivery, pIndex, true, false, new StringBuilder("https://kabinet.pecom.ru/status?codes="), "&multiple=False");
    }

    @Override
    public RequestBody getRequestBody(final Delivery pDelivery, final int pIndex, final String pLocale) {
        // The form body is cargoCodes= followed by the tracking id, and it is posted to the fixed
        // endpoint from getUrl.
        return RequestBody.create(TrackingUrlBuilder.build(pDelivery, pIndex, true, false, new StringBuilder("cargoCodes=")), HttpDefaults.FORM);
    }

    @Override
    public HashMap<String, String> getHeaders(final String pUrl, final Delivery pDelivery, final int pIndex) {
        return HeaderMapBuilder.build(1, "X-Requested-With", "XMLHttpRequest");
    }

    @Override
    public void onResponse(final String pResponse, final Delivery pDelivery, final int pIndex, final ParseCallback<?, ?, ?> pParseCallback) {
        final HtmlScanner scanner = new HtmlScanner(pResponse);
        // Reading starts only after both markers have been passed. The same call is repeated after
        // reset, so the second pass begins at the same place.
        scanner.skipToAll(new String[]{"b-simple-table", "glyphicon-print"});

        // Параметры
        String paramType;
        String paramValue;

        // Прочесть раздел «Статус груза»
        scanner.skipTo("Статус груза");
        String statusesHtml = scanner.findBetween("<td>", "</td>", "</table>");
        statusesHtml = TextUtils.clean(statusesHtml);
        // The page gives this status text no date of its own, so it is stamped with the time of
        // this parse.
        addStatusParams(new Date(), statusesHtml, null, pDelivery.getId(), pIndex, false, false);

        // Rewinds the scanner so the parameter table is read from the top again.
        scanner.reset();
        // Existing details are loaded once and passed to each addOrMergeDetail call below.
        final List<DeliveryDetail> details = DeliveryDetailStore.load(pDelivery.getId(), pIndex, false);
        scanner.skipToAll(new String[]{"b-simple-table", "glyphicon-print"});
        // Прочесть таблицу параметров груза
        while (scanner.hasMore) {
            // The text up to the next type cell is kept, and only the part after the cell tag is
            // cleaned into the parameter name.
            statusesHtml = scanner.skipTo("<td class=\"type\">", "</table>");
            paramType = TextUtils.clean(StringUtils.substringAfter(statusesHtml, "<td class=\"type\">"));
            paramValue = scanner.readAfter("<td>", "</table>");
            paramValue = TextUtils.clean(paramValue);
            // Rows that lack either a name or a value are skipped.
            if (StringUtils.isAnyEmpty(paramType, paramValue)) {
                continue;
            }
            if (paramType.contains("Ориентировочное время прибытия")) {
                // Only a value shaped as day.month.year, hour:minute is accepted. On a null
                // result, neither an estimated date nor a status is recorded.
                final RelativeDate eta = parseRelativeDateUs("dd.MM.yyyy, HH:mm", paramValue);
                if (eta != null) {
                    TrackingNumbers.setEstimatedDate(pDelivery, pIndex, eta);
                    // This status is dated with StatusFactory.lastDate for this delivery and
                    // index. Its text is the localized estimated-delivery label, a colon, and the
                    // raw page value.
                    addStatusParams(StatusFactory.lastDate(pDelivery.getId(), pIndex, false, true), ResourceText.getString(R.string.EstDelivery) + ": " + paramValue, null, pDelivery.getId(), pIndex, false, false);
                }
            } else if (paramType.contains("Вес, кг")) {
                // The weight value gets a kg unit, so 12.5 becomes "12.5 kg".
                paramValue = paramValue + " kg";
                addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pIndex, R.string.Weight, paramValue), pDelivery, details);
            } else if (paramType.contains("Наименование груза")) {
                // Unlike the weight detail, this one takes its label from the page's own parameter
                // name rather than from a string resource.
                addOrMergeDetail(DeliveryDetailStore.createFrom(pDelivery.getId(), pIndex, paramType, paramValue), pDelivery, details);
            }
        }
    }

    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
        if (pUrl.contains("pecom.ru")) {
            // A link with code= is checked first. The text codes= does not contain code=, so links
            // using the plural name fall through to the next branch.
            if (pUrl.contains("code=")) {
                final String trackNum = extractUrlParam(pUrl, "code", false);
                pDelivery.set(Delivery.TRACKING_ID, trackNum);
            } else if (pUrl.contains("codes=")) {
                final String trackNum = extractUrlParam(pUrl, "codes", false);
                pDelivery.set(Delivery.TRACKING_ID, trackNum);
            }
        }
    }
}
