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

import oc.QueryParams;
import oc.StatusFactory;
import oc.TrackingNumbers;

import rc.DateParser;
import rc.TextUtils;

import yc.ParseCallback;

import z1.HtmlScanner;

/**
 * Tracking provider whose URL path and query depend on the Division input, stored in the
 * delivery's extras.
 */
public class Dicom extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	private static final String INPUT_DIVISION = "DIVISION";

	@Override
	public String getUrl(final Delivery delivery, final int addInfo, final String urlType)
	{
		final String extras = TrackingNumbers.getExtras(delivery, addInfo);
		final String division = QueryParams.getParam(extras, INPUT_DIVISION), endpoint;

		// A missing division is mapped to an empty string, so anything other than "freight"
		// selects the express endpoint.
		if ("freight".equals(division == null ? "" : division))
		{
			endpoint = "freight";
		}
		else
		{
			endpoint = "express";
		}

		final StringBuilder sb = new StringBuilder("https://www.dicom.com/en/").append(endpoint).append("/tracking/load-tracking/");
		sb.append(TrackingNumbers.getTrackingNumber(delivery, addInfo, true, false));

		// Must agree with the endpoint choice above; a null or "parcel" division gets the
		// DicomExpress query.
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
		// Scanning starts at the tracking accordion's first table; if neither marker is found, no
		// statuses are added.
		scanner.setMarkers(new String[]{"\"accordionTracking\"", "<table"});
		final List<Status> result = new ArrayList<>();

		while (scanner.found)
		{
			final String date, location, status, statusAdditional;
			date = TextUtils.cleanHtml(scanner.extractNext("155px;\">", "</td>", "</table>"), true);
			location = TextUtils.cleanHtml(scanner.extractNext("175px;\">", "</td>", "</table>"), true);
			status = TextUtils.cleanHtml(scanner.extractNext("170px;\">", "</td>", "</table>"), true);

			// Same start marker as the status cell, so this reads the next 170px cell in the row.
			statusAdditional = TextUtils.cleanHtml(scanner.extractNext("170px;\">", "</td>", "</table>"), true);

			result.add(StatusFactory.create(delivery.getId(), DateParser.parseDate("d/M/y h:m a", date), TextUtils.buildStatusString(status, statusAdditional, " (", ")"), location, addInfo));
			// Moving to the row end keeps the next loop pass aligned on the following row; the
			// table end stops the loop.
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
	public int getDescriptionId()
	{
		return R.color.providerDicomTextColor;
	}

	@Override
	public void loadDetails()
	{
		// The spinner values "parcel" and "freight" are the same values that getUrl and
		// onUrlDetected use.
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
			// Starts from an empty parameter map, so the comment written below holds only the
			// division.
			final Map<String, String> params = QueryParams.parseParams("");

			if (pe.b_2.e(url, "express"))
			{
				final String trackingNumber = joinParams(url, "load-tracking/", "?", false);
				delivery.set(Delivery.TRACKING_ID, trackingNumber);

				params.put(INPUT_DIVISION, "parcel");
				final String comment = QueryParams.getParamString(params);
				delivery.set(Delivery.COMMENT, comment);
			}
			else if (pe.b_2.e(url, "freight"))
			{
				final String trackingNumber = joinParams(url, "load-tracking/", "?", false);
				delivery.set(Delivery.TRACKING_ID, trackingNumber);

				params.put(INPUT_DIVISION, "freight");
				final String comment = QueryParams.getParamString(params);
				delivery.set(Delivery.COMMENT, comment);
			}
		}
	}

	@Override
	public int getShortNameId()
	{
		return R.color.providerDicomBackgroundColor;
	}
}
