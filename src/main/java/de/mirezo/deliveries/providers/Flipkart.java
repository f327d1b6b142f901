/*
 * Tracks one order through three chained HTTP requests in fetchBody. A page load yields a hidden
 * form token. That token is posted with the login email and order id to an order-details endpoint.
 * The redirect URL named in that JSON answer is then fetched. The token lives in the inherited
 * responseBody and responseTime fields and is reused while isCacheValid reports true, so the page
 * load only repeats once the cache has lapsed. onResponse walks the returned shipment graph and
 * turns each info box into a status, with a year supplied for every date.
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

import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.CookieJar;
import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Flipkart extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language)
	{
		return "http://www.flipkart.com";
    }

    @Override
    public String fetchBody(final String urlString, RequestBody request, final String tld, final String language, final boolean retrieveFullBody, final HashMap<String, String> headers, final CookieJar requestContext, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
    {
        // The token refresh passes a null body, so the base fetch does a plain page load. An empty
        // page or a missing hidden __FK input ends the whole lookup with "".
        if (!isCacheValid()) {
            final String response = super.fetchBody(urlString, null, tld, language, retrieveFullBody, headers, requestContext, delivery, position, parseCallback);
            if (StringUtils.isEmpty(response)) {
                return "";
            }
            final String fk = TextUtils.unescape(new HtmlScanner(response).findBetween("name=\"__FK\" value=\"", "\""));
            if (StringUtils.isEmpty(fk)) {
                Logger.get(Deliveries.getContext()).error("Flipkart.getResult: FK not found!");
                return "";
            }
            // Storing the token as the cached body, stamped with the current time, is what lets
            // isCacheValid skip the page load on later lookups.
            responseBody = fk;
            responseTime = System.currentTimeMillis();
        }

        String url = "https://www.flipkart.com/xhr/getUserOrderDetails";
        // The form body takes the email and order id as TrackingNumbers returns them, plus the
        // token held in responseBody, whether cached or just fetched.
        request = RequestBody.create("emailId=" + TrackingNumbers.getLoginEmail(delivery, position, true) + "&orderId=" + TrackingNumbers.getTrackingId(delivery, position, true, false) + "&__FK=" + responseBody, HttpDefaults.FORM);
        final String orderJson = super.fetchBody(url, request, tld, language, retrieveFullBody, headers, requestContext, delivery, position, parseCallback);
        try {
            // A usable answer is JSON whose redirectUrl starts with "http". Anything else returns
            // "". On a match the form body is dropped, so the last fetch is sent without it.
            url = JsonUtils.getString(new JSONObject(orderJson), "redirectUrl");
            if (url != null && url.startsWith("http")) {
                request = null;
            } else {
                return "";
            }
        } catch (final JSONException e) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }

        return super.fetchBody(url, request, tld, language, retrieveFullBody, headers, requestContext, delivery, position, parseCallback);
    }

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		// Moves each tag starting with "<l" onto its own line when another tag precedes it, so the
		// list items of the graph become separate lines for the scanner.
		final String cleared = response.replaceAll(">[\\s]*<l", ">\n<l");
		final HtmlScanner s = new HtmlScanner(cleared);
        s.skipTo("<!-- Shipment graph -->");
        while (s.hasMore) {
            // Each pass reads the status text up to the next granular info box, then the date and
            // time cells. "<script" bounds every search, so the loop ends at the scripts after the
            // graph.
            final String status = TextUtils.clean(s.skipTo("<div class=\"granular-info-box", "<script"));
            final String date = s.findBetween("col1\">", "</li>", "<script");
            final String time = s.findBetween("col2\">", "</li>", "<script");
            // The page gives no year, so DateParser.adjustYear supplies one; for example "Mon, 3 Jun"
            // plus "04:15 PM".
            final Date d = DateParser.adjustYear(DateParser.parse("EEE, d MMM hh:mm a", DateParser.normalizeDate(date) + " " + time));
            addStatusParams(d, status, null, delivery.getId(), position, false, true);
        }
	}

	@Override
	public int getId()
	{
		return R.string.Flipkart;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortFlipkart;
	}

	@Override
	public boolean isBorderfree()
	{
		return true;
	}

	@Override
	public int getTextColorId()
	{
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerFlipkartBackgroundColor;
	}

	@Override
	public boolean supportsHistory()
	{
		return false;
	}
}
