/*
 * Tracks items by fetching a results page whose URL carries the tracking number as reqCodeNo1 plus
 * a locale, then scanning its HTML history table row by row. One language test picks both the page
 * locale and the date pattern, so the parser expects the date order of the page it requested. Each
 * row gives a date, a status text and location cells combined into one location string.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Locale;

import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class PostJP extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.PostJP;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostJP;
    }

    @Override
    public int getStringId() {
        return R.string.DisplayPostJP;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostJpBackgroundColor;
    }

    @Override
    public String getUrl(final Delivery aDelivery, final int aPosition, final String aConfiguration) {
        // Only a default language of ja or jp is passed through as the locale; any other language
        // requests en.
        return String.format("https://trackings.post.japanpost.jp/services/srv/search/direct?locale=%s&reqCodeNo1=%s",
                StringUtils.equalsAny(Locale.getDefault().getLanguage(), "jp", "ja") ? Locale.getDefault().getLanguage() : "en",
                TrackingNumbers.getTrackingId(aDelivery, aPosition, true, false));
    }

    @Override
    public void onUrlDetected(final Delivery aDelivery, final String aUrl) {
        if (aUrl.contains("japanpost.jp") && aUrl.contains("reqCodeNo1=")) {
            String d = extractUrlParam(aUrl, "reqCodeNo1", false);
            aDelivery.set(Delivery.TRACKING_ID, d);
        }
    }

    @Override
    public void onResponse(final String aResponse, final Delivery aDelivery, final int aPosition, final ParseCallback<?, ?, ?> aCallback) {
        final HtmlScanner hs = new HtmlScanner(aResponse);
        // Positions the scanner at the history table before the loop; hasMore then tells whether
        // rows remain.
        hs.skipToAll(new String[]{"<td class=\"w_100\">", "</table>"});
        while (hs.hasMore) {
            String date = hs.findBetween("class=\"w_120\">", "</td>");
            // The w_150 cell is used as the status text. The next three w_105 cells are read in
            // order as post, postOffice and district for formatAddressNoState.
            final String place = TextUtils.clean(hs.findBetween("class=\"w_150\">", "</td>", "</table>"));
            final String post = TextUtils.clean(hs.findBetween("class=\"w_105\">", "</td>", "</table>"));
            final String postOffice = TextUtils.clean(hs.findBetween("class=\"w_105\">", "</td>", "</table>"));
            final String district = TextUtils.clean(hs.findBetween("class=\"w_105\">", "</td>", "</table>"));

            // Dates without a time get midnight appended
            if (date.length() < 11) {
                date += " 00:00";
            }
            addStatusParams(DateParser.parse(StringUtils.equalsAny(Locale.getDefault().getLanguage(), "jp", "ja") ? "yyyy/MM/dd HH:mm" : "MM/dd/yyyy HH:mm", date), place, formatAddressNoState(null, null, post, district, null, postOffice), aDelivery.getId(), aPosition, false, true);

            // Moving to the next row start keeps the next findBetween from reading cells of the row
            // just processed.
            hs.skipTo("<tr", "</table>");
        }
    }
}
