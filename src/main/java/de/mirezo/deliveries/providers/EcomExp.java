/*
 * Tracks shipments by posting the tracking number as a form field and parsing the HTML the site
 * returns. getHeaders sends the public tracking page built by getUrlDefault as the referrer and
 * marks the post as XMLHttpRequest. The answer holds one table per day, each led by a date header.
 * parseTableRows reads these tables one at a time, calling itself with one more expected table
 * each pass.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import helpers.TextUtils;

import builders.DateStringBuilder;
import builders.StatusAdder;
import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class EcomExp extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public String getUrl(final Delivery delivery, final int addInfo, final String urlType)
	{
		return "https://ecomexpress.in/tracking_data/";
	}

	@Override
	public HashMap<String, String> getHeaders(final String url, final Delivery delivery, final int addInfo)
	{
		final HashMap<String, String> headers = new HashMap<>(2);
		headers.put("Referer", getUrlDefault(delivery, addInfo));
		headers.put("X-Requested-With", "XMLHttpRequest");
		return headers;
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int addInfo, final ParseCallback<?, ?, ?> callback)
	{
		// A newline is put between adjacent tags before scanning, and parsing starts with the
		// first table.
		parseTableRows(1, new HtmlScanner(response.replaceAll("><t", ">\n<t")), delivery, addInfo);
	}

	@Override
	public int getId()
	{
		return R.string.EcomExp;
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int addInfo, final String urlType)
	{
		return RequestBody.create(TrackingUrlBuilder.build(delivery, addInfo, true, false, new StringBuilder("awbno=")), HttpDefaults.FORM);
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortEcomExp;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerEcomExpTextColor;
	}

	@Override
	public boolean isAcs()
	{
		return true;
	}

	/**
	 * numberOfExpectedTables says how many date headers to step past, and the last one read dates
	 * the rows that follow, e.g. the second call uses the second table's date. If the scanner runs
	 * out while stepping, the recursion ends without adding anything.
	 */
	public final void parseTableRows(final int numberOfExpectedTables, final HtmlScanner scanner, final Delivery delivery, final int addInfo)
	{
		scanner.skipTo("\"item_table\"");
		scanner.reset();

		String tableDate = "";

		for (int i = 0; i < numberOfExpectedTables; ++i)
		{
			scanner.skipTo("<tr", "</table>");
			tableDate = scanner.findBetween("<th class=\"ct\">", "</th>", "</table>");
			if (!scanner.hasMore)
			{
				return;
			}
		}

		final List<Status> result = new ArrayList<>();
		while (scanner.hasMore)
		{
			scanner.skipTo("<tr");
			final String time, status, location;
			// Time is the text before " hrs", and each field is bounded by <th so reading stops
			// before the next table's date header.
			time = scanner.findBetween("\">", " hrs", "<th");
			status = TextUtils.clean(scanner.findBetween("<td>", "</td>", "<th"));
			location = TextUtils.clean(scanner.findBetween("<td>", "</td>", "<th"));
			// The date header and time are joined and read with the pattern d MMM, y H:m.
			StatusAdder.add(delivery, DateStringBuilder.build(tableDate, " ", time, "d MMM, y H:m"), status, location, addInfo, result);
		}

		addStatuses(result, true, false, true);
		scanner.reset();
		// Each pass adds its statuses before recursing, so statuses arrive one table at a time.
		parseTableRows(numberOfExpectedTables + 1, scanner, delivery, addInfo);
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url)
	{
		if (url.contains("ecomexpress.in"))
		{
			// awb is tried before awb_field.
			if (url.contains("awb="))
			{
				final String trackingNumber = extractUrlParam(url, "awb", false);
				delivery.set(Delivery.TRACKING_ID, trackingNumber);
			}
			else if (url.contains("awb_field="))
			{
				final String trackingNumber = extractUrlParam(url, "awb_field", false);
				delivery.set(Delivery.TRACKING_ID, trackingNumber);
			}
		}
	}

	@Override
	public String getUrlDefault(Delivery delivery, int addInfo)
	{
		return TrackingUrlBuilder.build(delivery, addInfo, true, false, new StringBuilder("https://ecomexpress.in/tracking/?awb_field="));
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerEcomExpBackgroundColor;
	}
}
