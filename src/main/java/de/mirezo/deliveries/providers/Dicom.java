/*
 * Tracks shipments for a carrier with two divisions, parcel and freight, and the division decides
 * the tracking address. loadDetails adds the division as a spinner input. getUrl reads the
 * division from the delivery's query parameters to pick the endpoint and query parameter.
 * onResponse walks the returned HTML table row by row into statuses. onUrlDetected does the
 * reverse of getUrl, taking the tracking id and the division out of a pasted link.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.InputField;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tracking.QueryParams;

import storage.StatusFactory;
import storage.TrackingNumbers;

import helpers.DateParser;
import helpers.TextUtils;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Dicom extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	/**
	 * Key for the division choice, shared by the input field, the stored query parameters and
	 * getUrl.
	 */
	private static final String INPUT_DIVISION = "DIVISION";

	@Override
	public String getUrl(final Delivery delivery, final int addInfo, final String urlType)
	{
		final String extras = TrackingNumbers.getQuery(delivery, addInfo);
		final String division = QueryParams.get(extras, INPUT_DIVISION), endpoint;

		// Any division other than freight, including a missing one, falls back to the express
		// endpoint, e.g. parcel yields the express endpoint with division=DicomExpress appended.
		if ("freight".equals(division == null ? "" : division))
		{
			endpoint = "freight";
		}
		else
		{
			endpoint = "express";
		}

		final StringBuilder sb = new StringBuilder("https://www.dicom.com/en/").append(endpoint).append("/tracking/load-tracking/");
		sb.append(TrackingNumbers.getTrackingId(delivery, addInfo, true, false));

		if ("freight".equals(division))
		{
			sb.append("?division=freight");
		}
		else
		{
			sb.append("?division=DicomExpress");
		}

		return sb.toString();
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int addInfo, final ParseCallback<?, ?, ?> callback)
	{
		final HtmlScanner scanner = new HtmlScanner(response);
		// Parsing starts only after both markers, so content before the tracking table is ignored.
		scanner.skipToAll(new String[]{"\"accordionTracking\"", "<table"});
		final List<Status> result = new ArrayList<>();

		while (scanner.hasMore)
		{
			final String date, location, status, statusAdditional;
			// Cells are found by their width style, and status and the extra text both sit in
			// 170px cells, so the order of these four calls decides which value is which.
			date = TextUtils.stripHtml(scanner.findBetween("155px;\">", "</td>", "</table>"), true);
			location = TextUtils.stripHtml(scanner.findBetween("175px;\">", "</td>", "</table>"), true);
			status = TextUtils.stripHtml(scanner.findBetween("170px;\">", "</td>", "</table>"), true);

			statusAdditional = TextUtils.stripHtml(scanner.findBetween("170px;\">", "</td>", "</table>"), true);

			// The extra text is wrapped in parentheses after the status, and the date is read as
			// day/month/year with a 12-hour clock and AM/PM marker.
			result.add(StatusFactory.create(delivery.getId(), DateParser.parse("d/M/y h:m a", date), TextUtils.joinWrapped(status, statusAdditional, " (", ")"), location, addInfo));
			scanner.skipTo("</tr>", "</table>");
		}

		addStatuses(result, true, false, true);
	}

	@Override
	public int getId()
	{
		return R.string.Dicom;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerDicomTextColor;
	}

	@Override
	public void loadDetails()
	{
		final InputField divisionField = new InputField(INPUT_DIVISION, "Division", true, true, InputField.FieldType.SPINNER);
		divisionField.addOption("parcel", "Parcel");
		divisionField.addOption("freight", "Freight");
		details.add(divisionField);
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url)
	{
		if (url.contains("dicom.com") && url.contains("load-tracking/"))
		{
			final Map<String, String> params = QueryParams.parse("");

			// Express is checked first, so a link mentioning both words is stored as parcel, and a
			// link with neither word leaves the delivery unchanged.
			if (StringUtils.containsIgnoreCase(url, "express"))
			{
				final String trackingNumber = extractDecoded(url, "load-tracking/", "?", false);
				delivery.set(Delivery.TRACKING_ID, trackingNumber);

				params.put(INPUT_DIVISION, "parcel");
				// The comment receives a query string built from a fresh map holding only the
				// division.
				final String comment = QueryParams.build(params);
				delivery.set(Delivery.COMMENT, comment);
			}
			else if (StringUtils.containsIgnoreCase(url, "freight"))
			{
				final String trackingNumber = extractDecoded(url, "load-tracking/", "?", false);
				delivery.set(Delivery.TRACKING_ID, trackingNumber);

				params.put(INPUT_DIVISION, "freight");
				final String comment = QueryParams.build(params);
				delivery.set(Delivery.COMMENT, comment);
			}
		}
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerDicomBackgroundColor;
	}
}
