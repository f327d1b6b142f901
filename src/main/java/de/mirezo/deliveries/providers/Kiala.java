/*
 * Tracks parcels on a language-specific site domain, recognises two link forms, and parses the
 * response in two passes. First, the history table rows are collected as date and status pairs and
 * added together. A second scanner over the same content then finds the current-status title and
 * an iframe address. That iframe page is fetched, and its name and address become one more status,
 * dated with the last stored status date. A missing iframe address or an empty body ends parsing
 * after the history.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Locale;

import de.mirezo.deliveries.network.HttpDefaults;

import storage.StatusFactory;
import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;
import builders.StatusAdder;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Kiala extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.Kiala;
	}

	@Override
	public int getStringId()
	{
		return R.string.DisplayKiala;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerKialaBackgroundColor;
	}

	@Override
	public int getTextColorId()
	{
		return android.R.color.white;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aPosition, final String aHtml)
	{
		String language = Locale.getDefault().getLanguage();
		// Only French and Spanish keep the system language; any other language uses "nl", so "de"
		// gives kiala.nl.
		if(!StringUtils.equalsAny(language, "fr", "es"))
		{
			language = "nl";
		}

		return String.format("https://www.kiala.%s/tnt/order/%s?nocache=1", language, TrackingNumbers.getTrackingId(aDelivery, aPosition, true, false));
	}

	@Override
	public RequestBody getRequestBody(final Delivery aDelivery, final int aPosition, final String aHtml)
	{
		String urlParams = "&op=Continue&form_build_id=form-&form_id=kiala_tnt_universal_form";
		return RequestBody.create(TrackingUrlBuilder.build(aDelivery, aPosition, true, false, new StringBuilder("trackingnumber="), urlParams), HttpDefaults.FORM);
	}

	@Override
	public void onUrlDetected(final Delivery aDelivery, final String aUrl)
	{
		if(aUrl.contains("kiala."))
		{
			// Order-details links take the segment up to the next slash; plain order links take it
			// up to the question mark.
			if(aUrl.contains("/orderdetails/"))
			{
				final String trackingNumber = extractDecoded(aUrl, "/orderdetails/", "/", false);
				aDelivery.set(Delivery.TRACKING_ID, trackingNumber);
			}
			else if(aUrl.contains("/order/"))
			{
				final String trackingNumber = extractDecoded(aUrl, "/order/", "?", true);
				aDelivery.set(Delivery.TRACKING_ID, trackingNumber);
			}
		}
	}

	@Override
	public void onResponse(final String aHtml, final Delivery aDelivery, final int aPosition, final ParseCallback<?, ?, ?> aParseCallback)
	{
		final ArrayList<Status> statuses = new ArrayList<Status>();
		// Whitespace before each tag starting with "<t" is replaced by a newline, so table tags
		// begin their own lines for the scanner.
		HtmlScanner scanner = new HtmlScanner(aHtml.replaceAll("[\\s]*<t", "\n<t"));

		// History
		scanner.skipToAll(new String[]{ "tnt-parcel-row", "<tbody>" });
		while(scanner.hasMore)
		{
			// Slashes become dashes so the cell fits the "dd-MM-yyyy HH:mm" pattern.
			final String date = StringUtils.replace(scanner.findBetween("\">", "</td>", "</table>"), "/", "-");
			final String status = TextUtils.clean(scanner.findBetween("\">", "</td>", "</table>"));
			StatusAdder.add(aDelivery, DateParser.parse("dd-MM-yyyy HH:mm", date), status, null, aPosition, statuses);
			scanner.skipTo("<tr", "</table>");
		}
		addStatuses(statuses, true, false, true);

		// A fresh scanner starts again from the beginning of the content, now with a line break
		// after each closing div so the following div searches find their text.
		scanner = new HtmlScanner(scanner.content.replaceAll("</div>[\\s]*", "</div>\n"));

		// Current status, if available
		scanner.skipToAll(new String[]{ "tnt-parcel-row", "<tbody>", "</table>" });
		String title = TextUtils.clean(scanner.findBetween("<div class=\"kiala-lns-iframe-title\">", "</div>"));
		String iframeUrl = scanner.findBetween("src=\"", "\"", "<!--");

		if(StringUtils.isEmpty(iframeUrl))
		{
			return;
		}
		// Protocol-relative addresses get "http:" in front so fetchBody receives a full URL.
		iframeUrl = iframeUrl.startsWith("//") ? "http:" + iframeUrl : iframeUrl;

		final String body = fetchBody(iframeUrl, null, null, null, false, null, null, aDelivery, aPosition, null);
		if(StringUtils.isEmpty(body))
		{
			return;
		}
		scanner = new HtmlScanner(body);
		final String name = TextUtils.clean(scanner.skipTo("<div class=\"name\">"));
		String location = scanner.skipTo("<div class=\"address\">");
		// Fail safe in case closing div is not at the end of line
		while(scanner.hasMore && !location.contains("</div>"))
		{
			location = new StringBuilder(location).append(scanner.nextLine()).toString();
		}
		location = TextUtils.clean(location);

		// Title and name are joined with ":\n"; the status reuses the latest stored status date
		// rather than a parsed one.
		addStatusParams(StatusFactory.lastDate(aDelivery.getId(), aPosition, false, true), TextUtils.join(title, name, ":\n"), location, aDelivery.getId(), aPosition, true, false);
	}

	@Override
	public boolean supportsHistory()
	{
		return false;
	}
}
