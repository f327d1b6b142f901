/*
 * Tracks Cainiao parcels by reading JSON embedded in a textarea of the detail page, with a captcha
 * recovery path. getSession gives a persistent cookie jar named after the provider, and getHeaders
 * sends the device language. onResponse unescapes the embedded JSON and reads the detailList of
 * section1 to section9 from the first data entry into statuses, which are submitted once.
 * fetchAlternate fetches the page first. Without a captcha it refreshes tracking numbers and
 * broadcasts completion when fetchTracking succeeds. With a captcha and an activity available, it
 * clears cookies and starts a CaptchaRefreshTask on the UI thread.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;
import android.webkit.CookieManager;

import logging.Logger;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import captcha.CaptchaRefreshTask;

import storage.StatusFactory;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import util.Broadcasts;
import helpers.DateParser;
import helpers.TextUtils;

import tc.CookieStorage;

import builders.TrackingUrlBuilder;

import okhttp3.CookieJar;

import tasks.ParseCallback;

public class Cainiao extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public CookieJar getSession() {
        return new PersistentCookieJar(new SetCookieCache(),
                new CookieStorage(Deliveries.getContext(), "CookieJar_" + getName(), false) {
                    @Override
                    public int getVersion() {
                        // Fixed storage version reported for this cookie store.
                        return 1;
                    }
                });
    }

    @Override
    public int getStringId() {
        return R.string.DisplayCainiao;
    }

    @Override
    public String getUrl(final Delivery delivery, final int taxNumber, final String config) {
        return TrackingUrlBuilder.build(delivery, taxNumber, true, false, new StringBuilder("https://global.cainiao.com/detail.htm?mailNoList="));
    }

    @Override
    public HashMap<String, String> getHeaders(final String url, final Delivery delivery, final int taxNumber) {
        final HashMap<String, String> headers = new HashMap<>(1);
        // Sends only the language code of the default locale, such as "de".
        headers.put("Accept-Language", Locale.getDefault().getLanguage());
        return headers;
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int taxNumber, final ParseCallback<?, ?, ?> parseCallback) {
        final ArrayList<Status> statuses = new ArrayList<>();
        // If either marker is absent, the response is ignored and no statuses are added.
        String json = StringUtils.substringBetween(response, "waybill_list_val_box\">", "</textarea>");
        if (json == null) {
            return;
        }
        try {
            json = TextUtils.unescape(json);
            final JSONObject data = new JSONObject(json);
            final JSONArray frames = data.getJSONArray("data");
            if (frames.length() < 1) {
                return;
            }
            final JSONObject packet = frames.getJSONObject(0);
            // Section keys section1 through section9 are tried. Missing ones are skipped, and
            // section10 or higher is never read.
            for (int s = 1; s < 10; s++) {
                final JSONObject section = packet.optJSONObject("section" + s);
                if (section == null) {
                    continue;
                }
                final JSONArray stations = section.getJSONArray("detailList");
                for (int e = 0; e < stations.length(); e++) {
                    final JSONObject station = stations.getJSONObject(e);
                    String comment = TextUtils.clean(station.getString("desc"));
                    final String time = TextUtils.clean(station.getString("time"));
                    final Date date = DateParser.parse("yyyy-MM-dd HH:mm", time);
                    // Example: "[Hub] Arrived" gives location "Hub" and comment " Arrived". The
                    // comment is cut using the untrimmed bracket text, so trimming must come after
                    // the cut. A location of "-" becomes null.
                    String location = TextUtils.between(comment, "[", "]", true);
                    if (StringUtils.isNotEmpty(location)) {
                        comment = StringUtils.substringAfter(comment, "[" + location + "]");
                        location = StringUtils.trim(location);
                        if ("-".equals(location)) {
                            location = null;
                        }
                    }
                    statuses.add(StatusFactory.create(delivery.getId(), date, comment, location, taxNumber));
                }
            }
        } catch (final JSONException e) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
        // This runs after the catch, so statuses parsed before a JSON error are still submitted.
        addStatuses(statuses, true, false, true);
    }

    @Override
    public int getId() {
        return R.string.Cainiao;
    }

    @Override
    public boolean fetchAlternate(final Delivery delivery, final int taxNumber, final String oldTrackingId, final CookieJar session, final ParseCallback<?, ?, ?> parseCallback) {
        final String captchaUrl = getUrl(delivery, taxNumber, null);
        final String captchaResponse = fetchBody(captchaUrl, null, null, null, true, getHeaders(captchaUrl, delivery, taxNumber), session, delivery, taxNumber, parseCallback);
        // A blank response means the fetch failed, and false is returned.
        if (StringUtils.isBlank(captchaResponse)) {
            return false;
        } else if (!StringUtils.contains(captchaResponse, "captcha")) {
            if (fetchTracking(delivery, taxNumber, captchaResponse, false, parseCallback)) {
                TrackingNumbers.refresh(delivery);
                Broadcasts.send("de.mirezo.deliveries.CAPTCHA_REFRESH_COMPLETED");
                return true;
            }
            return false;
        } else if (parseCallback.activity == null) {
            return false;
        }

        // Cookies for four domain variants are cleared from the WebView cookie manager, and the
        // session jar is emptied too, so the captcha starts without old cookies.
        final ArrayList<HttpDefaults.CookieSpec> cookies = new ArrayList<>(4);
        cookies.add(new HttpDefaults.CookieSpec("https://www.cainiao.com", ".cainiao.com", "/"));
        cookies.add(new HttpDefaults.CookieSpec("https://cainiao.com", "cainiao.com", "/"));
        cookies.add(new HttpDefaults.CookieSpec("https://global.cainiao.com", ".global.cainiao.com", "/"));
        cookies.add(new HttpDefaults.CookieSpec("https://global.cainiao.com", "global.cainiao.com", "/"));

        for (final HttpDefaults.CookieSpec cookie : cookies) {
            HttpDefaults.clearCookies(CookieManager.getInstance(), cookie.domain);
        }

        ((PersistentCookieJar) session).clear();
        parseCallback.activity.runOnUiThread(new CaptchaRefreshTask(this, parseCallback, delivery, taxNumber, cookies, session));

        // True means the captcha task was scheduled, not that tracking has finished.
        return true;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public void onUrlDetected(Delivery delivery, String url) {
        if (url.contains("cainiao.com") && url.contains("mailNoList=")) {
            delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "mailNoList", false));
        }
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerCainiaoBackgroundColor;
    }
}
