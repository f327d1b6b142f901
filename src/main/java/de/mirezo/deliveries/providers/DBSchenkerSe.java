/*
 * Variant for a separate Schenker portal that answers with XML instead of JSON. onResponse pulls
 * through the document once. Each "event" element is handed to parseEvent, which reads up to the
 * matching closing tag and adds one status. Weight, customer reference, service name and ppc_lopnr
 * elements become delivery details, passed to addOrMergeDetail along with the details loaded once
 * for this delivery and position before parsing. onUrlDetected accepts links from two hosts and
 * several parameter names, checked in a fixed order.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;
import android.util.Xml;

import builders.DateStringBuilder;
import builders.TrackingUrlBuilder;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tasks.ParseCallback;

import org.apache.commons.lang3.StringUtils;

import storage.DeliveryDetailStore;

import xml.XmlText;

public class DBSchenkerSe extends DBSchenker {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("http://privpakportal.schenker.nu/TrackAndTrace/packagexml.aspx?packageid="));
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int position) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("http://privpakportal.schenker.nu/TrackAndTrace/packagesearch.aspx?packageid="));
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		final XmlPullParser parser = Xml.newPullParser();

		try {
			// With namespace processing off, getName returns the raw tag name, which is compared
			// with the plain strings below.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// The response is encoded to UTF-8 bytes and the parser is told the same encoding, so
			// non-ASCII characters such as "ö" survive the round trip.
			parser.setInput(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)), "UTF-8");
			// The first next() moves off START_DOCUMENT. The loop then acts only on START_TAG
			// events and ignores text and end tags.
			int eventType = parser.next();
			XmlNode xmlNode;
			String value;
			long deliveryId = delivery.getId();

			// Loaded once and shared by every addOrMergeDetail call in this parse.
			final List<DeliveryDetail> details = DeliveryDetailStore.load(deliveryId, position, false);

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						// Reset for each start tag, so an unrecognised tag leaves xmlNode null and
						// is skipped.
						xmlNode = null;
						switch (parser.getName()) {
							case "event":
								xmlNode = XmlNode.EVENT;
								break;
							case "actualweight":
								xmlNode = XmlNode.ACTUAL_WEIGHT;
								break;
							case "customerref":
								xmlNode = XmlNode.CUSTOMER_REFERENCE;
								break;
							case "servicename":
								xmlNode = XmlNode.SERVICE_NAME;
								break;
							case "ppc_lopnr":
								xmlNode = XmlNode.PPC_LOPNR;
								break;
							default:
								break;
						}

						if (xmlNode != null) {
							switch (xmlNode) {
								case EVENT:
									parseEvent(parser, delivery, position);
									break;
								case ACTUAL_WEIGHT:
									value = XmlText.readText(parser);
									if (StringUtils.isNotEmpty(value)) {
										// The weight gets " kg" appended, so "12.5" is stored as
										// "12.5 kg". An empty value adds no detail.
										value += " kg";
										addOrMergeDetail(DeliveryDetailStore.create(deliveryId, position, R.string.Weight, value), delivery, details);
									}
									break;
								case CUSTOMER_REFERENCE:
									value = XmlText.readText(parser);
									if (StringUtils.isNotEmpty(value)) {
										addOrMergeDetail(DeliveryDetailStore.create(deliveryId, position, R.string.CustomerReference, value), delivery, details);
									}
									break;
								case SERVICE_NAME:
									value = XmlText.readText(parser);
									if (StringUtils.isNotEmpty(value)) {
										addOrMergeDetail(DeliveryDetailStore.create(deliveryId, position, R.string.Service, value), delivery, details);
									}
									break;
								case PPC_LOPNR:
									value = XmlText.readText(parser);
									if (StringUtils.isNotEmpty(value)) {
										// Unlike the other details, this one is labelled with a
										// literal string through createFrom rather than a string
										// resource.
										addOrMergeDetail(DeliveryDetailStore.createFrom(deliveryId, position, "Löpnummer", value), delivery, details);
									}
									break;
							}
						}
						break;
				}

				// After parseEvent returns, the parser is still on the closing event tag, so this
				// next() continues with whatever follows that event.
				eventType = parser.next();
			}
		} catch (final XmlPullParserException e) {
			// A parse or read error ends the loop. Anything already passed to addStatusParams or
			// addOrMergeDetail is not undone here.
			Logger.get(Deliveries.getContext()).error(getName(), "XmlPullParserException", e);
		} catch (final IOException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "IOException", e);
		}
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		// For schenker.nu links the parameters are tried in this order: packagesurrid, packageid,
		// referenceid. The first one present wins.
		if (url.contains("schenker.nu")) {
			if (url.contains("packagesurrid=")) {
				final String trackingId = extractUrlParam(url, "packagesurrid", false);
				delivery.set(Delivery.TRACKING_ID, trackingId);
			} else if (url.contains("packageid=")) {
				final String trackingId = extractUrlParam(url, "packageid", false);
				delivery.set(Delivery.TRACKING_ID, trackingId);
			} else if (url.contains("referenceid=")) {
				final String trackingId = extractUrlParam(url, "referenceid", false);
				delivery.set(Delivery.TRACKING_ID, trackingId);
			}
		} else if (url.contains("dbschenker.se") && url.contains("reference_number=")) {
			final String trackingId = extractUrlParam(url, "reference_number", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}

	/**
	 * Must be called just after the parser reports an "event" start tag. It reads child elements
	 * until the closing "event" tag or the document end, then adds exactly one status.
	 */
	public final void parseEvent(final XmlPullParser parser, final Delivery delivery, final int position) throws IOException, XmlPullParserException {
		int eventType = parser.next();
		// The fields default to empty strings, so a missing child still produces a status, and a
		// missing date or time is passed to DateStringBuilder as empty text.
		String date = "";
		String time = "";
		String status = "";
		String location = "";
		Date dateParsed;
		long deliveryId = delivery.getId();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.END_TAG:
					// The closing event tag ends this event
					if ("event".equals(parser.getName())) {
						// Setting END_DOCUMENT and continuing exits the loop without calling
						// next(), which leaves the parser on the closing tag for onResponse.
						eventType = XmlPullParser.END_DOCUMENT;
						continue;
					}
					break;
				case XmlPullParser.START_TAG:
					switch (parser.getName()) {
						case "description":
							// If a child element repeats, the last value read wins.
							status = XmlText.readText(parser);
							break;
						case "date":
							date = XmlText.readText(parser);
							break;
						case "time":
							time = XmlText.readText(parser);
							break;
						case "location":
							location = XmlText.readText(parser);
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}

			eventType = parser.next();
		}

		// Date and time are joined with a space to fit "yyyy-MM-dd HH:mm": a dashed date followed
		// by a 24-hour time.
		dateParsed = DateStringBuilder.build(date, " ", time, "yyyy-MM-dd HH:mm");

		addStatusParams(dateParsed, status, location, deliveryId, position, false, true);
	}

	@Override
	public int getId() {
		return R.string.DBSchenkerSe;
	}

	/**
	 * Maps the recognised tag names to the handling branches in onResponse; only these five tags
	 * are acted on.
	 */
	private enum XmlNode {
		EVENT, ACTUAL_WEIGHT, CUSTOMER_REFERENCE, SERVICE_NAME, PPC_LOPNR
	}
}
