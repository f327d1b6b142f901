/*
 * Tracks a Purolator shipment through three JSON API calls and turns the answers into stored
 * details, status entries and an estimated delivery date. fetchBody first posts the tracking
 * number to the scan summary endpoint to learn the shipment's service date, then sends that date
 * in two further posts, a shipment search and a scan details search. The two later bodies are
 * joined around the marker "|DIVIDER|", and onResponse splits on that same marker. It reads
 * service, weight, sender and recipient details from the part before the marker and scan events
 * plus the delivery date from the part after it. getUrl builds the tracker page link from a
 * tracking number, and onUrlDetected reads the number back out of such a link.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;

import json.JsonUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import storage.DeliveryDetailStore;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.CookieJar;

import org.apache.commons.lang3.StringUtils;

import builders.TrackingUrlBuilder;

import helpers.TextUtils;

import tasks.ParseCallback;

public class Purolator extends Provider
{

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.Purolator;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortPurolator;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerPurolatorBackgroundColor;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerPurolatorTextColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String settings)
	{
		// Only French keeps its own language in the path; every other language falls back to
		// English, so a device set to "de" gets ".../en/shipping/tracker?pin=" followed by the
		// tracking number.
		final String language = Locale.getDefault().getLanguage();
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("https://www.purolator.com/").append(!"fr".equals(language) ? "en" : language).append("/shipping/tracker?pin=")) ;
	}

	@Override
	public String fetchBody(final String url, final RequestBody urlDetailsRequestBody, final String cookie, final String referer, final boolean javaScriptEnabled,
							final HashMap<String, String> customHeaders, final CookieJar requestContext, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		// The number is read once and inserted into all three request bodies below, so every call
		// asks about the same shipment.
		final String deliveryNumber = TrackingNumbers.getTrackingId(delivery, position, false, false);

		final MediaType detailsMediaType = MediaType.parse("application/vnd.puro.shipment.trackingevent+json");
		final MediaType searchMediaType =   MediaType.parse("application/vnd.puro.shipment+json");

		HashMap<String, String> headers;
		// When the caller supplies a header map, the puts below write Referer and Accept straight
		// into that map rather than into a copy.
		if (customHeaders == null)
			headers = new HashMap<>(2);
		else
			headers = customHeaders;

		headers.put("Referer", url);
		// Accept has to match the media type of the body being sent, so it is switched before each
		// of the three calls: trackingevent, then shipment, then trackingevent again.
		headers.put("Accept", "application/vnd.puro.shipment.trackingevent+json");
		final String scanSummaryUrl = "https://api.purolator.com/tracker/puro/json/shipment/trackingEvent/summary/search";
		String scanJsonString = super.fetchBody(scanSummaryUrl, RequestBody.create("{\"trackingNumbers\":[{\"trackingNumber\":\"" + deliveryNumber + "\",\"type\":\"Unspecified\",\"sequenceID\":1}]}", detailsMediaType), cookie, referer, javaScriptEnabled, headers, requestContext, delivery, position, parseCallback);
		// With no summary there is no service date to search with, so the method stops and returns
		// an empty body; onResponse then fails to parse both halves and logs each failure.
		if (StringUtils.isEmpty(scanJsonString))
			return "";

        // The service date is cut out of the raw summary text instead of being parsed as JSON, and
        // the later two requests need it to narrow their search.
        final String serviceDateString = TextUtils.between(scanJsonString, "\"serviceDate\":\"", "\"", true);
        if (StringUtils.isEmpty(serviceDateString))
			return "";

		headers.put("Accept", "application/vnd.puro.shipment+json");
		StringBuilder sb = new StringBuilder();
		String shipmentSearchUrl = "https://api.purolator.com/tracker/puro/json/shipment/search";
		// shipmentDateFrom and shipmentDateTo are both set to the one service date, so the search
		// window covers a single day. This result is not checked for emptiness, unlike the
		// summary.
		final String fullShipmentInfoString = super.fetchBody(shipmentSearchUrl, RequestBody.create(sb.append("{\"pins\":[{\"pin\":\"" + deliveryNumber + "\",\"sequenceID\":1,\"shipmentDateFrom\":\"" + serviceDateString + "\",\"shipmentDateTo\":\"" + serviceDateString + "\"}],\"searchOptions\":{\"includePrivacyDetail\":false,\"includeReference\":true}}").toString(), searchMediaType), cookie, referer, javaScriptEnabled, headers, requestContext, delivery, position, parseCallback);

		headers.put("Accept", "application/vnd.puro.shipment.trackingevent+json");
		final RequestBody scanDetailRequestBody = RequestBody.create("{\"pins\":[{\"pin\":\"" + deliveryNumber + "\",\"serviceDate\":\"" + serviceDateString + "\",\"sequenceID\":1}],\"searchOptions\":{\"includeAllScans\":true,\"includeInternalScans\":false,\"includeConsolidatedScans\":false,\"includeExtendedScanDetail\":false,\"includeSignatureImage\":false,\"signatureImageFormat\":\"G\",\"includeComment\":false,\"subsituteInternalScanDescription\":false}}", detailsMediaType);
		final String scanDetailUrl = "https://api.purolator.com/tracker/puro/json/shipment/trackingEvent/details/search";
		final String scanDetailsString = super.fetchBody(scanDetailUrl, scanDetailRequestBody, cookie, referer, javaScriptEnabled, headers, requestContext, delivery, position, parseCallback);

		// The order matters: onResponse expects the shipment info before the divider and the scan
		// details after it.
		return fullShipmentInfoString + "|DIVIDER|" + scanDetailsString;
	}

	@Override
	public void onResponse(final String html, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		try
		{
			// substringBefore returns the whole string when the divider is missing, so a body
			// without one is still tried as shipment info.
			final JSONObject jsonInfo = new JSONObject(StringUtils.substringBefore(html, "|DIVIDER|"));
			final JSONArray jsonArray = jsonInfo.optJSONArray("shipments");

			if (jsonArray != null && jsonArray.length() > 0)
			{
				// The stored details are loaded once and handed to each add or merge call below,
				// so all of them work against the same list.
				final List<DeliveryDetail> deliveryDetails = DeliveryDetailStore.load(delivery.getId(), position, false);
				// Only the first shipment in the array feeds the details; any further shipments
				// are ignored.
				final JSONObject oneJsonObject = jsonArray.getJSONObject(0);

				String tempString;

				tempString = JsonUtils.getString(oneJsonObject, "productDescription");
				addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Service, tempString), delivery, deliveryDetails);

				// Weight is optional; without a weight object no weight detail is added. The unit
				// is lower-cased before it is passed on.
				final JSONObject jsonWeightInfo = oneJsonObject.optJSONObject("weight");
				if (jsonWeightInfo != null)
				{
					tempString = JsonUtils.getString(jsonWeightInfo, "net");
					final String weightUnit = StringUtils.lowerCase(JsonUtils.getString(jsonWeightInfo, "unitOfMeasurement"));
					addWeightDetail(tempString, weightUnit, delivery, position, deliveryDetails);
				}

				final JSONObject jsonOriginInfo = oneJsonObject.optJSONObject("originInformation");
				final String originInfo = formatAddress(jsonOriginInfo);
				addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Sender, originInfo), delivery, deliveryDetails);

				final JSONObject jsonDestInfo = oneJsonObject.optJSONObject("destinationInformation");
				final String destInfo = formatAddress(jsonDestInfo);
				addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Recipient, destInfo), delivery, deliveryDetails);
			}
		}
		catch (final JSONException e)
		{
			// A failure in the shipment half is logged and the scan half below is still parsed,
			// because each half has its own try block.
			Logger.get(Deliveries.getContext()).error(getName() + "_shipment", "JSONException", e);
		}

        try
        {
            // substringAfter yields an empty string when the divider is missing, and parsing that
            // throws, so the failure is logged here.
            final JSONObject scanOverviewJson = new JSONObject(StringUtils.substringAfter(html, "|DIVIDER|"));
            final JSONArray shipmentDetailsArray = scanOverviewJson.optJSONArray("shipmentDetails");
            // An empty or missing shipmentDetails array means there are no scans to add and no
            // date to set, so the method returns early.
            if (shipmentDetailsArray == null || shipmentDetailsArray.length() < 1)
                return;

            final JSONObject firstShipment = shipmentDetailsArray.getJSONObject(0);
            final JSONArray packagesArray = firstShipment.optJSONArray("packages");
            if (packagesArray == null)
                return;

            // Applies to the per-package deliverBy values; scan times use their own pattern
            // further down.
            final String DATE_FORMAT = "yyyy-MM-dd";
            RelativeDate deliveryDate = null;

            // Outer loop iterates over shipped packages
            for (int iPackage = 0; iPackage < packagesArray.length(); iPackage++)
            {
                JSONObject pkg = packagesArray.getJSONObject(iPackage);

                String deliverBy = JsonUtils.getString(pkg, "deliverBy");
                RelativeDate tempDeliveryDate = parseRelativeDateUs(DATE_FORMAT, deliverBy);
                // Keeps the earliest deliverBy across all packages: if one package says day 5 and
                // another says day 3, day 3 wins. Unparseable values are skipped.
                if ((tempDeliveryDate != null) && ((deliveryDate == null) || (tempDeliveryDate.before(deliveryDate))))
                    deliveryDate = tempDeliveryDate;

                // Inner loop iterates over scan events for each package
                JSONArray scanEventsArray = pkg.optJSONArray("scanEvents");
                if (scanEventsArray != null)
                {
                    // Events are walked from the last index down to the first, so each package's
                    // statuses are added in reverse array order.
                    for (int iScanEvent = scanEventsArray.length() - 1; iScanEvent >= 0; iScanEvent--)
                    {
                        JSONObject scanEvent = scanEventsArray.getJSONObject(iScanEvent);
                        String scanDate = JsonUtils.getString(scanEvent, "scanDate");
                        String scanTime = JsonUtils.getString(scanEvent, "scanTime");

                        String statusDetails = JsonUtils.getString(scanEvent, "description");
                        JSONObject terminalJson = scanEvent.optJSONObject("scanTerminal");
                        String location = null;
                        if (terminalJson != null)
                            location = JsonUtils.getString(terminalJson, "name");
                        // A missing time becomes midnight, so that the joined string still fits
                        // the "yyyy-MM-dd HH:mm" pattern.
                        if (StringUtils.isEmpty(scanTime))
                            scanTime = "00:00";
                        Date statusDate = DateParser.parse("yyyy-MM-dd HH:mm", scanDate + " " + scanTime);
                        addStatusParams(statusDate, statusDetails, location, delivery.getId(), position, false, true);
                    }
                }
            }

            // The estimated date is only set when at least one package has a parseable deliverBy,
            // so any date already stored stays as it is.
            if (deliveryDate != null)
                TrackingNumbers.setEstimatedDate(delivery, position, deliveryDate);
        }
        catch (final JSONException e)
        {
            Logger.get(Deliveries.getContext()).error(getName() + "_shipment", "JSONException", e);
        }
	}

	/**
	 * Builds one address string from an origin or destination object. It returns null for a null
	 * object and only the company name when there is no nested address.
	 */
	public final String formatAddress(final JSONObject shipInfoJsonObject)
	{
		final JSONObject xInfoJsonObject;
		String xInfoString = null;

		if (shipInfoJsonObject != null)
		{
			final String xCompanyName = JsonUtils.getString(shipInfoJsonObject, "companyName");
			xInfoJsonObject = shipInfoJsonObject.optJSONObject("address");
			if (xInfoJsonObject != null)
			{
				final String xAddress1 = JsonUtils.getString(xInfoJsonObject, "addressLine1");
				final String xAddress2 = JsonUtils.getString(xInfoJsonObject, "addressLine2");
				final String postalCode = JsonUtils.getString(xInfoJsonObject, "postalCode");
				final String city = JsonUtils.getString(xInfoJsonObject, "city");
				final String province = JsonUtils.getString(xInfoJsonObject, "provinceStateCode");
				final String country = JsonUtils.getString(xInfoJsonObject, "countryCode");
				xInfoString = formatAddress(xCompanyName, xAddress1, xAddress2, postalCode, city, province, country);
			}
			else
				xInfoString = xCompanyName;
		}

		return xInfoString;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url)
	{
		// Both checks are needed: the host tells which provider the link belongs to, and "pin="
		// means the link actually carries a tracking number.
		if (url.contains("purolator.com") && url.contains("pin="))
		{
			final String trackingId = extractUrlParam(url, "pin", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}
}
