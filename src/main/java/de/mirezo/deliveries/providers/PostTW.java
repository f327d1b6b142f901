/*
 * Queries a JSON service with the tracking number and turns the answer into statuses, falling back
 * to a captcha dialog when the service asks for one. fetchBody looks for "cptCheck":false in the
 * reply; if it is there, fetchBody starts fetchAlternate, posts CallbackRunnable with 0 on the UI
 * thread and returns an empty body. fetchAlternate shows a TrackingHelper dialog whose entered
 * text is passed on through startUpdate as a uuid and captcha fragment. onResponse passes each
 * envelope body's host_rs and list parts to parseItems and parseEvents.
 */
package de.mirezo.deliveries.providers;

import android.content.Context;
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
import java.util.UUID;

import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import tracking.TrackingHelper;

import helpers.DateParser;
import helpers.TextUtils;

import vc.CallbackRunnable;

import okhttp3.CookieJar;
import okhttp3.RequestBody;

import tasks.ParseCallback;

public class PostTW extends Provider {
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostTW;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostTW;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPostTwBackgroundColor;
	}

	@Override
	public boolean isCainiao() {
		return true;
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int index) {
		return "http://postserv.post.gov.tw/pstmail/main_mail.html";
	}

	@Override
	public String getUrl(final Delivery delivery, final int index, final String language) {
		return "http://postserv.post.gov.tw/pstmail/EsoafDispatcher";
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int index, final String language) {
		final StringBuilder b = new StringBuilder();
		// The header block is fixed text; only MAILNO and the language argument change between
		// requests.
		b.append("{\"header\":{");
		b.append("\"InputVOClass\":\"com.systex.jbranch.app.server.post.vo.EB500201InputVO\",");
		b.append("\"TxnCode\":\"EB500201\",");
		b.append("\"BizCode\":\"query\",");
		b.append("\"StampTime\":true,");
		b.append("\"SupvPwd\":\"\",");
		b.append("\"TXN_DATA\":{},");
		b.append("\"SupvID\":\"\",");
		b.append("\"CustID\":\"\",");
		b.append("\"REQUEST_ID\":\"\",");
		b.append("\"ClientTransaction\":true,");
		b.append("\"DevMode\":false,");
		b.append("\"SectionID\":\"esoaf\"},");
		b.append("\"body\":{\"MAILNO\":\"");
		b.append(TrackingNumbers.getTrackingId(delivery, index, false, false));
		b.append("\",");
		// language is written into the object as raw JSON without quoting, so it must hold
		// complete key-value pairs of the same shape as the uuid and captcha pair built in
		// fetchAlternate. It must also not be empty, or the body would contain ",,".
		b.append(language);
		b.append(",\"pageCount\":10}}");
		return RequestBody.create(b.toString(), HttpDefaults.JSON);
	}

	@Override
	public String fetchBody(final String url, final RequestBody postBody, final String language, final String cookie, final boolean returnBodyOnHttpError, final HashMap<String, String> headers, final CookieJar context, final Delivery delivery, final int index, final ParseCallback<?, ?, ?> callback) {
		String response = super.fetchBody(url, postBody, language, cookie, returnBodyOnHttpError, headers, context, delivery, index, callback);

		// This is a plain substring test on the raw reply; any reply that holds "cptCheck":false
		// is treated as a captcha request.
		if (StringUtils.contains(response, "\"cptCheck\":false")) {
			fetchAlternate(delivery, index, cookie, context, callback);
			if (callback.activity != null) {
				callback.activity.runOnUiThread(new CallbackRunnable(callback, 0));
			}
			// If this empty string reaches onResponse, new JSONArray("") throws, and the catch
			// there only logs the error.
			response = "";
		}

		return response;
	}

	@Override
	public boolean fetchAlternate(final Delivery delivery, final int index, final String language, final CookieJar context, final ParseCallback<?, ?, ?> callback) {
		// The dialog needs an activity to run on; without one, the captcha step is skipped and
		// false is returned.
		if (callback.activity == null) return false;

		// The same random uuid goes into the captcha image URL and into the fragment that is sent
		// with the answer.
		final UUID uuid = UUID.randomUUID();
		final String captchaUrl = "http://postserv.post.gov.tw/pstmail/jcaptcha?uuid=" + uuid.toString();

		callback.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new TrackingHelper(callback.activity, getDisplayName(), null, delivery, index, captchaUrl, null, null, context, null, new DefaultTaskListener() {
					@Override
					public void startUpdate(Context context, Delivery delivery, int index, String text, final String info) {
						StringBuilder b = new StringBuilder();
						// This builds "uuid":"…","captcha":"…" without braces so it can be spliced
						// into a JSON object; the typed text is inserted as is.
						b.append("\"uuid\":\"").append(uuid.toString()).append("\",");
						b.append("\"captcha\":\"").append(text).append("\"");
						super.startUpdate(context, delivery, index, b.toString(), null);
					}
				}).show();
			}
		});

		return true;
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int index, final ParseCallback<?, ?, ?> callback) {
		try {
			// The reply is a top-level array. Envelopes without a body, and bodies without host_rs
			// or list, are skipped.
			final JSONArray envelopes = new JSONArray(response);
			for (int e = 0; e < envelopes.length(); e++) {
				final JSONObject jo = envelopes.getJSONObject(e);
				final JSONObject body = jo.optJSONObject("body");
				if (body != null) {
					final JSONObject host = body.optJSONObject("host_rs");
					if (host != null) {
						parseItems(host, delivery.getId(), index);
					}

					final JSONArray events = body.optJSONArray("list");
					if (events != null) {
						parseEvents(events, delivery.getId(), index);
					}
				}
			}
		} catch (final JSONException je) {
			// A JSON error anywhere ends parsing of the rest of the reply and is only logged.
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", je);
		}
	}

	public final void parseItems(final JSONObject host, final long deliveryId, final int infoId) throws JSONException {
		final JSONArray items = host.optJSONArray("ITEM");
		if (items == null) return;

		// Items are walked from last to first, so the array's final entry is added first.
		for (int i = items.length() - 1; i >= 0; i--) {
			final JSONObject item = items.getJSONObject(i);
			final String status = TextUtils.clean(JsonUtils.getString(item, "STATUS"));
			final String date = TextUtils.clean(JsonUtils.getString(item, "DATIME"));
			final String location = formatCityCountry(TextUtils.clean(JsonUtils.getString(item, "EXCHNO")), TextUtils.clean(JsonUtils.getString(item, "NATION")));

			final String exbrnat = TextUtils.join(TextUtils.clean(JsonUtils.getString(item, "EXBRNAT-TITLE")), TextUtils.clean(JsonUtils.getString(item, "EXBRNAT")), ": ");
			final String dspsno = TextUtils.join(TextUtils.clean(JsonUtils.getString(item, "DSPSNO-TITLE")), TextUtils.clean(JsonUtils.getString(item, "DSPSNO")), ": ");
			final String fldate = TextUtils.join(TextUtils.clean(JsonUtils.getString(item, "FLDATE-TITLE")), TextUtils.clean(JsonUtils.getString(item, "FLDATE")), ": ");

			// The status text is the status, then the EXBRNAT, DSPSNO and FLDATE pairs. Within
			// each pair the title and value are joined by ": ", and the parts are joined by
			// newlines.
			final String statusText = TextUtils.join(TextUtils.join(TextUtils.join(status, exbrnat, "\n"), dspsno, "\n"), fldate, "\n");

			// DATIME is read with MMMddyyyyHHmm: a month abbreviation, two-digit day, four-digit
			// year, then hours and minutes, with no separators.
			addStatusParams(DateParser.parse("MMMddyyyyHHmm", date), statusText, location, deliveryId, infoId, false, true);
		}
	}

	public final void parseEvents(final JSONArray events, final long deliveryId, final int infoId) throws JSONException {
		// Both the day list and each day's events are walked backwards; days without an event
		// array are skipped.
		for (int d = events.length() - 1; d >= 0; d--) {
			final JSONObject dayInfo = events.getJSONObject(d);
			final JSONArray ev = dayInfo.optJSONArray("event");
			if (ev == null) continue;

			for (int i = ev.length() - 1; i >= 0; i--) {
				final JSONObject event = ev.getJSONObject(i);
				final String statusText = TextUtils.clean(JsonUtils.getString(event, "status"));
				final String datePart = TextUtils.stripHtml(JsonUtils.getString(event, "proc_datetime"), true);
				final String location = TextUtils.stripHtml(JsonUtils.getString(event, "dest"), true);
				// proc_datetime, with its markup stripped, is parsed as y/M/d H:m.
				final Date date = DateParser.parse("y/M/d H:m", datePart);
				addStatusParams(date, statusText, location, deliveryId, infoId, false, true);
			}
		}
	}
}
