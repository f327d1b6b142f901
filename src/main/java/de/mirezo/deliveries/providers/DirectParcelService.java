/*
 * Tracks shipments on a site that needs a form token before it answers a query. fetchBody replaces
 * the plain request with a chain of up to three fetches: the home page to read the token, a form
 * post with the tracking number and token, and an optional follow-up to the page the answer
 * redirects to by script. onResponse then reads the resulting HTML table, five bold cells per row,
 * into statuses. onUrlDetected takes the tracking number from a pasted link.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import storage.TrackingNumbers;

import helpers.TextUtils;

import builders.DateStringBuilder;

import okhttp3.CookieJar;
import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class DirectParcelService extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId()
	{
		return R.string.DisplayDirectParcelService;
	}

	@Override
	public String getUrl(final Delivery delivery, final int addInfo, final String urlType)
	{
		// Base path for the form post and for relative redirect targets; fetchBody appends
		// index.asp or the redirect path to it.
		return "https://www.directlog.com.br/track_individual/";
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int addInfo, final ParseCallback<?, ?, ?> callback)
	{
		// Line break tags become spaces so multi-line cell text stays readable after cleaning.
		final HtmlScanner scanner = new HtmlScanner(response.replaceAll("<br[ /]*>", " "));
		scanner.skipTo("<b>OBSERV");

		while (scanner.hasMore)
		{
			final String date, time, status, statusAdditional, location;
			// The five cells are read in fixed order: date, time, status, location, then remarks,
			// which is shown in parentheses after the status.
			date = TextUtils.clean(scanner.findBetween("<b>", "</b>", "</table>"));
			time = TextUtils.clean(scanner.findBetween("<b>", "</b>", "</table>"));
			status = TextUtils.clean(scanner.findBetween("<b>", "</b>", "</table>"));
			location = TextUtils.clean(scanner.findBetween("<b>", "</b>", "</table>"));

			statusAdditional = TextUtils.clean(scanner.findBetween("<b>", "</b>", "</table>"));
			// Date and time are joined with a space and read as day/month/year with a 24-hour
			// clock.
			addStatusParams(DateStringBuilder.build(date, " ", time, "dd/MM/yyyy HH:mm"), TextUtils.joinWrapped(status, statusAdditional, " (", ")"), location, delivery.getId(), addInfo, false, true);
			scanner.skipTo("<tr", "</table>");
		}
	}

	@Override
	public String getUrlDefault(Delivery delivery, int addInfo)
	{
		return "https://www.directlog.com.br";
	}

	@Override
	public int getId()
	{
		return R.string.DirectParcelService;
	}

	@Override
	public String fetchBody(final String url, final RequestBody postRequest, final String urlType, final String encoding, final boolean followRedirects, final
	HashMap<String, String> cookies, final CookieJar callback, final Delivery delivery, final int addInfo, final ParseCallback<?, ?, ?> parseCallback)
	{
		final String defaultBody = super.fetchBody("https://www.directlog.com.br", postRequest, urlType, encoding, followRedirects, cookies, callback, delivery, addInfo, parseCallback);
		final String token = StringUtils.substringBetween(defaultBody, "tknConsulta1\" value=\"", "\"");
		// Without a token no query is posted, and an empty body is returned instead.
		if (StringUtils.isEmpty(token))
		{
			return "";
		}

		final RequestBody request = RequestBody.create("tipo=0&numtracking=" + TrackingNumbers.getTrackingId(delivery, addInfo, true, false) + "&tknConsulta=" + TextUtils.encode(token), HttpDefaults.FORM);
		final String body = super.fetchBody(url + "index.asp", request, urlType, encoding, followRedirects, cookies, callback, delivery, addInfo, parseCallback);
		// The answer may redirect by script; its target is fetched with a GET, used as is when
		// absolute, or appended to the base path when relative.
		final String urlRealtimePage = StringUtils.substringBetween(body, "location.href='", "'");
		if (StringUtils.isNotEmpty(urlRealtimePage))
		{
			return super.fetchBody(StringUtils.startsWith(urlRealtimePage, "http") ? urlRealtimePage : url + urlRealtimePage, null, urlType, encoding, followRedirects, cookies,
					callback, delivery, addInfo, parseCallback);
		}
		return body;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortDirectParcelService;
	}

	@Override
	public int getTextColorId()
	{
		return android.R.color.white;
	}

	@Override
	public boolean supportsHistory()
	{
		return false;
	}

	@Override
	public String getCharset()
	{
		// Responses are decoded as Latin-1 rather than the default charset.
		return "ISO-8859-1";
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url)
	{
		if (url.contains("directlog.com.br") && url.contains("numtracking="))
		{
			final String trackingNumber = extractUrlParam(url, "numtracking", false);
			delivery.set(Delivery.TRACKING_ID, trackingNumber);
		}
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerDirectParcelServiceBackgroundColor;
	}
}
