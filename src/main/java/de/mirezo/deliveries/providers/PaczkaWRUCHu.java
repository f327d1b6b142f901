/*
 * Tracks parcels sent through the Paczka w RUCHu service by supplying its display resources, a
 * public tracking page link and a status API address. A tracking number can also be read back from
 * a pasted page link. getStatusUrl builds the request, fetchResponse unwraps the JSONP reply to
 * bare JSON, and parseHistory turns each entry of its "history" array into a status through the
 * base class's addStatus.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import app.core.base.data.DeliveryHelper;
import app.core.base.util.DateHelper;
import app.core.base.util.Logger;
import app.core.base.util.StringHelper;
import app.core.base.tasks.BackgroundTask;

import h.b0;
import h.n;

import j.a.a.b.e_2;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaczkaWRUCHu extends Provider {
    /**
     * Parcelable types must expose a static CREATOR field; this one reuses the base class's shared
     * creator.
     */
    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getBackgroundColorResId() {
        return R.color.providerPaczkaWRuchuBackgroundColor;
    }

    @Override
    public int getNameResId() {
        return R.string.PaczkaWRUCHu;
    }

    @Override
    public int getTextColorResId() {
        return R.color.providerPaczkaWRuchuTextColor;
    }

    @Override
    public int getShortNameResId() {
        return R.string.ShortPaczkaWRUCHu;
    }

    @Override
    public String getWebUrl(final Delivery delivery, final int index) {
        return c.a.b.a.a_2.i(delivery, index, true, false, c.a.b.a.a_2.D("https://www.paczkawruchu.pl/sledz-paczke/?numer="));
    }

    @Override
    public void parseIdFromUrl(final Delivery delivery, final String url) {
        // Both substrings must be present, so a site link without the "numer" parameter leaves the
        // delivery unchanged.
        if (url.contains("paczkawruchu.pl") && url.contains("numer=")) {
            delivery.setValue(Delivery.TRACKING_ID, this.getQueryParameter(url, "numer", false));
        }
    }

    @Override
    public String getStatusUrl(final Delivery delivery, final int index, final String data) {
        // The "jsonp=callback" parameter is why fetchResponse strips a "callback(" wrapper. The
        // current time in milliseconds goes into "_", so each request URL differs.
        return c.a.b.a.a_2.D("https://nadaj.paczkawruchu.pl/parcel/api-status?id=").append(DeliveryHelper.getTrackingId(delivery, index, true, false)).append("&jsonp=callback&_=").append(System.currentTimeMillis()).toString();
    }

    @Override
    public String fetchResponse(final String url, final b0 requestBody, final String userAgent, final String referer, final boolean followRedirects, final HashMap<String, String> headers, final n cookieJar, final Delivery delivery, final int index, final BackgroundTask<?, ?, ?> task) {
        // The status API answers as JSONP; strip the callback wrapper
        String json;
        // The body between "callback(" and the last ")" is the JSON payload; if that result is
        // judged empty by e_2.r, an empty string is returned so parsing sees no data instead of a
        // wrapper fragment.
        if (e_2.r(json = StringHelper.substringBeforeLast(StringHelper.substringAfter(super.fetchResponse(url, requestBody, userAgent, referer, followRedirects, headers, cookieJar, delivery, index, task), "callback("), ")"))) {
            json = "";
        }
        return json;
    }

    @Override
    public void parseHistory(final String response, final Delivery delivery, final int index, final BackgroundTask<?, ?, ?> task) {
        try {
            final JSONArray optJSONArray = new JSONObject(e_2.Q(response)).optJSONArray("history");
            // A reply without a "history" array adds no status and is not treated as an error.
            if (optJSONArray == null) {
                return;
            }
            for (int i = 0; i < optJSONArray.length(); ++i) {
                final JSONObject jsonObject = optJSONArray.getJSONObject(i);
                final String date = c.b.b.d.a_2.k1(c.b.b.d.a_2.c1(jsonObject, "date"), "[,]");
                final String label = StringHelper.normalize(c.b.b.d.a_2.c1(jsonObject, "label"));
                // Each array element becomes one status, added in array order, with its date read
                // by the pattern "d-M-y H:m" (day-month-year hour:minute).
                this.addStatus(DateHelper.parse("d-M-y H:m", date), label, null, delivery.getId(), index, false, true);
            }
        }
        catch (JSONException ex) {
            // A malformed payload or element ends the loop early; elements before it have already
            // been passed to addStatus. The error is logged under the provider name rather than
            // rethrown.
            Logger.getInstance(Deliveries.getContext()).error(this.getName(), "JSONException", ex);
        }
    }
}
