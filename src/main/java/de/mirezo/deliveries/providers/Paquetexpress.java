/*
 * Tracks deliveries through a carrier's REST history endpoint, whose reply wraps a JSON array in a
 * callback. fetchBody trims the raw reply to the text between "esultado(" and the next ")", and
 * onResponse parses that text as a JSON array of events. Each event supplies a status, a branch
 * and a Spanish-worded date and time, plus a promised date that sets the estimated delivery date
 * when it parses. The user-facing link from getUrlDefault is only the carrier's home page.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;

import json.JsonUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import org.apache.commons.lang3.StringUtils;

import org.apache.commons.lang3.RegExUtils;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

import builders.TrackingUrlBuilder;

public class Paquetexpress extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.Paquetexpress;
	}

	@Override
	public int getAltId() {
		return R.string.ShortPaquetexpress;
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPaquetexpressBackgroundColor;
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int position) {
		return "https://www.paquetexpress.com.mx";
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String emailLanguage) {
		return TrackingUrlBuilder.build(delivery, position, true, false,
				new StringBuilder("https://cc.paquetexpress.com.mx/ptxws/rest/api/v1/guia/historico/"),
				"/@1@2@3@4@5?source=WEBPAGE");
	}

	@Override
	public String fetchBody(final String url,
							final RequestBody request,
							final String causeInfo,
							final String cookiePrefix,
							final boolean ignoreSession,
							final HashMap<String, String> requestParams,
							final CookieJar requestContext,
							final Delivery delivery,
							final int position,
							final ParseCallback<?, ?, ?> parseCallback) {
		final String response = super.fetchBody(url, request, causeInfo, cookiePrefix, ignoreSession, requestParams,
				requestContext, delivery, position, parseCallback);
		// Keeps only the text between "esultado(" and the first ")" after it. If either marker is
		// absent, substringBetween returns null.
		return StringUtils.substringBetween(response, "esultado(", ")");
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position,
						   final ParseCallback<?, ?, ?> parseCallback) {
		// A Spanish locale is needed so that month names such as "marzo" match the MMMMM pattern.
		final Locale locale = new Locale("es");
		try {
			final JSONArray jsonResponse = new JSONArray(response);
			// Walks from the last array element to the first, so events are added in reverse of
			// their order in the reply.
			for (int i = jsonResponse.length() - 1; i >= 0; i--) {
				final JSONObject jsonStatus = jsonResponse.getJSONObject(i);
				String dateString = TextUtils.stripHtml(JsonUtils.getString(jsonStatus, "fecha"), true);
				// Removes the connectors " de " and " del " regardless of case. For example, "15
				// de marzo del 2021" becomes "15 marzo 2021", which fits dd MMMMM yyyy.
				dateString = RegExUtils.replaceAll(dateString, "(?i) (de|del) ", " ");
				String timeString = TextUtils.stripHtml(JsonUtils.getString(jsonStatus, "hora"), true);
				final String status = TextUtils.clean(JsonUtils.getString(jsonStatus, "status"));
				final String place = TextUtils.stripHtml(JsonUtils.getString(jsonStatus, "sucursal"), true);

				// The promised date is read for each event, and each one that parses overwrites
				// the estimate. Because the loop runs backwards, the value from the first array
				// element is set last.
				String expectedDateString = TextUtils.stripHtml(JsonUtils.getString(jsonStatus, "promesa"), true);
				expectedDateString = RegExUtils.replaceAll(expectedDateString, "(?i) (de|del) ", " ");
				final RelativeDate expectedDate = parseRelativeDateLocale("dd MMMMM yyyy", expectedDateString, locale);
				if (expectedDate != null) {
					TrackingNumbers.setEstimatedDate(delivery, position, expectedDate);
				}

				// A blank hour defaults to midnight so the combined string still fits the
				// date-time pattern.
				if (StringUtils.isBlank(timeString)) {
					timeString = "00:00";
				}

				final Date date = DateParser.parse("dd MMMMM yyyy HH:mm", dateString + " " + timeString, locale);
				addStatusParams(date, status, place,
						delivery.getId(), position, false, true);
			}
		} catch (final JSONException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}

}
