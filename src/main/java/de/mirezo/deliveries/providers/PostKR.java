/*
 * Tracks items through two page flows, chosen by isKoreanLocale. With Korean as the app language,
 * getUrl's results page is fetched directly. Otherwise fetchBody first loads the English page,
 * copies the hidden fields of its rr1 form into a form body and posts that to a separate tracking
 * servlet. In both cases onResponse reads the resulting HTML table with the date pattern of the
 * same language branch, so all three methods must agree on the locale test.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.Date;
import java.util.HashMap;

import language.LanguageChecker;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class PostKR extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.PostKR;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostKR;
    }

    @Override
    public int getStringId() {
        return R.string.DisplayPostKR;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerPostKrTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public String getUrl(Delivery aDelivery, int aPosition, String aConfiguration) {
        // The Korean branch uses a different page and adds displayHeader=N. Both prefixes end in
        // POST_CODE=, the parameter onUrlDetected reads back.
        return TrackingUrlBuilder.build(aDelivery, aPosition, true, false, "https://service.epost.go.kr/trace.RetrieveEms" + (isKoreanLocale() ? "RigiTraceList.comm?displayHeader=N&" : "TraceEngTibco.postal?") + "POST_CODE=");
    }

    @Override
    public void onUrlDetected(final Delivery aDelivery, final String aUrl) {
        if (aUrl.contains("epost.go.kr") && aUrl.contains("POST_CODE=")) {
            String d = extractUrlParam(aUrl, "POST_CODE", false);
            aDelivery.set(Delivery.TRACKING_ID, d);
        }
    }

    @Override
    public void onResponse(final String aResponse, final Delivery aDelivery, final int aPosition, final ParseCallback<?, ?, ?> aCallback) {
        // Strip attributes from the cells so they can be matched as plain <td>
        final HtmlScanner hs = new HtmlScanner(aResponse.replaceAll("<td[a-zA-Z0-9 =\"]+>", "<td>"));
        final String pattern = isKoreanLocale() ? "yyyy.MM.dd HH:mm" : "HH:mm dd-MMM-yyyy";

        // The scanner skips past two table_col markers and then the header row, so the loop starts
        // at the first data row.
        hs.skipToAll(new String[]{"\"table_col", "\"table_col"});

        hs.skipTo("</tr>", "</table>");
        while (hs.hasMore) {
            // Each row is read as four cells in this order: date, status, place and comment.
            String date = TextUtils.stripHtml(hs.findBetween("<td>", "</td>", "</table>"), true);
            final String status = TextUtils.clean(hs.findBetween("<td>", "</td>", "</table>"));
            final String place = TextUtils.stripHtml(hs.findBetween("<td>", "</td>", "</table>"), true);
            final String comment = TextUtils.stripHtml(hs.findBetween("<td>", "</td>", "</table>"), false);

            date = TextUtils.clean(date);
            final Date d = DateParser.parse(pattern, date);

            // Status and comment are joined with a newline; if both are blank, a dash is recorded
            // as the status.
            final String desc = TextUtils.join(status, comment, "\n");
            addStatusParams(d, StringUtils.isBlank(desc) ? "-" : desc, place, aDelivery.getId(), aPosition, false, true);

            hs.skipTo("<tr", "</table>");
        }
    }

    @Override
    public String fetchBody(final String aUrl, RequestBody aRequest, final String aUserAgent, final String aEncoding, final boolean aIncludeHeader, final HashMap<String, String> aSessionHeader, final CookieJar aSession, final Delivery aDelivery, final int aPosition, final ParseCallback<?, ?, ?> aCallback) {
        String actualUrl = aUrl;

        // Outside the Korean locale the English page hands over a form that has to be posted to the tracking servlet
        if (!isKoreanLocale()) {
            // The incoming aUrl is replaced by getUrl's English page, which is fetched only to
            // collect its form.
            actualUrl = getUrl(aDelivery, aPosition, null);
            final String html = super.fetchBody(actualUrl, aRequest, aUserAgent, aEncoding, aIncludeHeader, aSessionHeader, aSession, aDelivery, aPosition, aCallback);
            // If the English page comes back blank, the servlet is never called and an empty body
            // is returned.
            if (StringUtils.isBlank(html)) {
                return "";
            }

            // Replacing name = with name= makes spaced and unspaced attribute spellings look the
            // same to the form scanner.
            final HtmlScanner hs = new HtmlScanner(html.replace("name =", "name="));
            final String query = buildSingleLineFormQuery(hs, "<form name=\"rr1\"", "<input type=\"hidden\"", ">", "</form>");
            aRequest = RequestBody.create(query, HttpDefaults.FORM);
            actualUrl = "https://trace.epost.go.kr/xtts/servlet/kpl.tts.common.svl.SttSVL";
        }

        return super.fetchBody(actualUrl, aRequest, aUserAgent, aEncoding, aIncludeHeader, aSessionHeader, aSession, aDelivery, aPosition, aCallback);
    }

    public final boolean isKoreanLocale() {
        return LanguageChecker.isLanguage("ko");
    }
}
