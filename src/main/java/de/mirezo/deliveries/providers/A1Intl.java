/*
 * Tracks shipments whose responses are XML. Before the first tracking request, it downloads a code
 * list and keeps it in codeDescriptions. It then turns each tracking event into a status,
 * preferring the code list's text over the event's own description. The lookup only has entries
 * after fetchBody has filled the map. parseCodeElement, parseEvent and parseLocation each consume
 * the parser from their start tag to the matching end tag, so the loop that called them resumes
 * after that element.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;
import android.util.Pair;
import android.util.Xml;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import org.apache.commons.lang3.StringUtils;

import storage.StatusFactory;
import storage.TrackingNumbers;

import helpers.DateParser;
import helpers.TextUtils;

import xml.XmlText;

public class A1Intl extends Provider {

    /**
     * Maps event codes to descriptions. It is filled by fetchBody and read by parseEvent, and
     * stays null or empty until a code list parses.
     */
    public HashMap<String, String> codeDescriptions;

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.A1Intl;
    }

    @Override
    public int getStringId() {
        return R.string.DisplayA1Intl;
    }

    @Override
    public int getAltId() {
        return R.string.ShortA1Intl;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerA1IntlTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerA1IntlBackgroundColor;
    }

    @Override
    public String getUrl(final Delivery delivery, final int counter, final String data) {
        return TrackingUrlBuilder.build(delivery, counter, true, false,
                new StringBuilder("http://www.aoneonline.com/pages/customers/trackingrequest.php?mail_subject=A-1+International+%3A+Online+Tracking&tracking_number="));
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int counter) {
        return TrackingUrlBuilder.build(delivery, counter, true, false,
                new StringBuilder("http://www.aoneonline.com/pages/customers/shiptrack.php?tracking_number="));
    }

    @Override
    public String fetchBody(final String url, final RequestBody request, final String preLoadedData, final String cachedResponse, final boolean retry, final HashMap<String, String> responseHeader, final CookieJar retryContext, final Delivery delivery, final int counter, final ParseCallback<?, ?, ?> callback) {
        // The event code descriptions are loaded once, before the first tracking request
        if (codeDescriptions == null || codeDescriptions.size() < 1) {
            // The code list is fetched through the same base fetch, reusing the caller's cache,
            // retry and cookie arguments.
            final String codes = super.fetchBody("http://www.aoneonline.com/pages/customers/codes.xml", null, preLoadedData, cachedResponse, retry, responseHeader, retryContext, delivery, counter, callback);
            if (StringUtils.isEmpty(codes)) {
                // If the code list cannot be fetched, the tracking request is not made at all and
                // an empty body is returned.
                return "";
            }

            final XmlPullParser parser = Xml.newPullParser();
            try {
                // Namespace processing is off, so tag names are compared exactly as they appear in
                // the text.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(codes.trim()));
                int eventType = parser.next();

                // The map is created only after the parser is set up, so a failure before this
                // point leaves it null. A later failure keeps whatever codes were read. A list
                // with no usable codes leaves the map empty, which makes the next call fetch it
                // again.
                codeDescriptions = new HashMap<>();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Only code elements are handed over; every other event, including the
                    // children of a code skipped for lacking an id, just advances the loop.
                    if (eventType == XmlPullParser.START_TAG && "code".equals(parser.getName())) {
                        final Pair<String, String> parsed = parseCodeElement(parser);
                        if (parsed != null) {
                            codeDescriptions.put(parsed.first, parsed.second);
                        }
                    }
                    eventType = parser.next();
                }
            } catch (final XmlPullParserException e) {
                Logger.get(Deliveries.getAppContext()).error(getName(), "XmlPullParserException", e);
            } catch (final IOException e) {
                Logger.get(Deliveries.getAppContext()).error(getName(), "IOException", e);
            }
        }

        // Errors while parsing the code list are only logged, so the tracking request still goes
        // ahead.
        return super.fetchBody(url, request, preLoadedData, cachedResponse, retry, responseHeader, retryContext, delivery, counter, callback);
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int counter, final ParseCallback<?, ?, ?> callback) {
        final ArrayList<Status> result = new ArrayList<>();

        final XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(StringUtils.trim(response)));
            int eventType = parser.next();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    final String tag = parser.getName();
                    switch (tag) {
                        case "TrackingEventDetail": {
                            // parseEvent consumes the whole TrackingEventDetail element, so its
                            // child tags never reach this switch.
                            final Status event = parseEvent(parser, tag, delivery, counter);
                            result.add(event);
                            break;
                        }
                        case "PackageDestinationLocation":
                            // The destination address becomes a Recipient detail, not a status.
                            addDetail(R.string.Recipient, parseLocation(parser, tag), delivery, counter);
                            break;
                    }
                }

                eventType = parser.next();
            }
        } catch (final XmlPullParserException e) {
            Logger.get(Deliveries.getAppContext()).error(getName(), "XmlPullParserException", e);
        } catch (final IOException e) {
            Logger.get(Deliveries.getAppContext()).error(getName(), "IOException", e);
        }

        // Events collected before a parse error are still stored.
        addStatuses(result, true, false, true);
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // Any link on this carrier's domain that has a tracking_number parameter sets the
        // delivery's tracking id from that parameter.
        if (url.contains("aoneonline.com") && url.contains("tracking_number=")) {
            final String trackingNumber = extractUrlParam(url, "tracking_number", false);
            delivery.set(Delivery.TRACKING_ID, trackingNumber);
        }
    }

    public final Pair<String, String> parseCodeElement(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Codes without an id attribute are skipped by returning null, which the caller ignores.
        String code = parser.getAttributeValue(null, "id"),
                description = "";
        if (StringUtils.isEmpty(code)) {
            return null;
        }

        String descriptionAlt = "";
        int eventType = parser.next();
        // Reads child tags until the closing code tag. A Description child wins, and a text child
        // is used only when Description is missing or empty.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                final String tag = parser.getName();
                switch (tag) {
                    case "Description":
                        description = XmlText.readText(parser);
                        break;
                    case "text":
                        descriptionAlt = XmlText.readText(parser);
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG && "code".equals(parser.getName())) {
                break;
            }
            eventType = parser.next();
        }

        if (!StringUtils.isNotEmpty(description)) {
            description = descriptionAlt;
        }

        // The description may be empty if neither child had text; the pair is still returned and
        // stored.
        return new Pair<>(code, description);
    }

    /**
     * Expects the parser on the event's start tag, with element holding that tag's name.
     */
    public final Status parseEvent(final XmlPullParser parser, final String element, final Delivery delivery, final int counter) throws IOException, XmlPullParserException {
        // Fields default to empty strings, so a missing child tag leaves that part blank, not
        // null.
        String date = "",
                code = "",
                rawDescription = "",
                signedForBy = "",
                rawLocation = "",
                additionalLocationInfo = "";

        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                final String tag = parser.getName();
                switch (tag) {
                    case "EventDateTime":
                        date = XmlText.readText(parser);
                        break;
                    case "EventCode":
                        code = XmlText.readText(parser);
                        break;
                    case "EventCodeDesc":
                        rawDescription = XmlText.readText(parser);
                        break;
                    case "SignedForByName":
                        signedForBy = XmlText.readText(parser);
                        break;
                    case "AdditionalLocationInfo":
                        additionalLocationInfo = XmlText.readText(parser);
                        break;
                    case "EventLocation":
                        rawLocation = parseLocation(parser, tag);
                        break;
                    case "EstimatedDeliveryDate":
                        // While the event is read, an estimated delivery day is stored on the
                        // tracking number as a side effect. A value that does not parse is
                        // ignored.
                        final RelativeDate estimatedDelivery = parseRelativeDateUs("yyyy-MM-dd", XmlText.readText(parser));
                        if (estimatedDelivery != null) {
                            TrackingNumbers.setEstimatedDate(delivery, counter, estimatedDelivery);
                        }
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG && element.equals(parser.getName())) {
                break;
            }
            eventType = parser.next();
        }

        // The event time must match a date, a literal T, a time and a time zone.
        final Date timestamp = DateParser.parse("yyyy-MM-dd'T'HH:mm:ssz", date);
        // If the codes file never parsed, the map is null and the event's own description is used.
        String description = codeDescriptions == null ? null : codeDescriptions.get(code);
        // The code list's text replaces the event's own description whenever the list holds a
        // non-empty entry for the event code.
        description = !StringUtils.isEmpty(description) ? description : rawDescription;
        // The signer name is joined onto the description, and the additional location info onto
        // the place, both with ' (' and ')' as wrappers.
        description = TextUtils.joinWrapped(description, signedForBy, " (", ")");
        rawLocation = TextUtils.joinWrapped(rawLocation, additionalLocationInfo, " (", ")");
        return StatusFactory.create(delivery.getId(), timestamp, description, rawLocation, counter);
    }

    /**
     * Collects country, state or province, city and postal code from the child tags and passes
     * them to formatAddress with the first three parts null. Tags not listed in the switch are
     * skipped.
     */
    public final String parseLocation(final XmlPullParser parser, final String element) throws IOException, XmlPullParserException {
        String rawCountry = "",
                rawLocation = "",
                rawCity = "",
                rawZip = "";

        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                final String tag = parser.getName();
                switch (tag) {
                    case "CountryCode":
                        rawCountry = XmlText.readText(parser);
                        break;
                    case "StateProvince":
                        rawLocation = XmlText.readText(parser);
                        break;
                    case "City":
                        rawCity = XmlText.readText(parser);
                        break;
                    case "PostalCode":
                        rawZip = XmlText.readText(parser);
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG && element.equals(parser.getName())) {
                break;
            }
            eventType = parser.next();
        }
        return formatAddress(null, null, null, rawZip, rawCity, rawLocation, rawCountry);
    }

}
