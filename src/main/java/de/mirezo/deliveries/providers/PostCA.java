/*
 * Tracks Canada Post shipments through an XML web service. getUrl and getHeaders request the
 * detailed view for the tracking number in English or French, and getExtraHeader supplies Basic
 * credentials. onResponse walks the XML with a pull parser and hands each occurrence element to
 * parseStatus. It also records the service name and signatory as details and stores the expected
 * delivery date. All parsed statuses are added in one call at the end, even when parsing stops on
 * an error.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;
import android.util.Xml;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import language.LanguageChecker;

import xml.XmlText;

import storage.DeliveryDetailStore;
import storage.StatusFactory;
import storage.TrackingNumbers;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import org.apache.commons.lang3.StringUtils;

import builders.DateStringBuilder;
import builders.TrackingUrlBuilder;
import builders.HeaderMapBuilder;

import tasks.ParseCallback;

import okhttp3.Credentials;

public class PostCA extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId() {
        return R.string.DisplayPostCA;
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String language) {
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("https://soa-gw.canadapost.ca/vis/track/pin/"), "/detail");
    }


    @Override
    public HashMap<String, String> getHeaders(final String language, final Delivery delivery, final int position) {
        // Asks for the vendor XML tracking format and a Canadian locale, fr-CA or en-CA, from
        // getLanguageCode.
        final HashMap<String, String> headers = HeaderMapBuilder.build(2, "Accept", "application/vnd.cpc.track-v2+xml");
        headers.put("Accept-language", getLanguageCode() + "-CA");
        return headers;
    }

    public final String getLanguageCode() {
        // French is used only when the device language is French; every other language falls back
        // to English.
        return LanguageChecker.isLanguage("fr") ? "fr" : "en";
    }


    @Override
    public void onResponse(final String response, final Delivery delivery, final int position,
                           final ParseCallback<?,?,?> callback) {
        final List<Status> statuses = new ArrayList<>();
        // Loaded once and also passed into parseStatus, so signatory details are compared with the
        // same stored list.
        final List<DeliveryDetail> details = DeliveryDetailStore.load(delivery.getId(), position, false);
        final XmlPullParser parser = Xml.newPullParser();
        try {
            // With namespace processing off, getName returns tag names as they are written.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response));

            int eventType = parser.next();
            // A changed expected date takes precedence over the original one
            boolean dateSet = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    switch (parser.getName()) {
                        case "occurrence":
                            // parseStatus consumes events up to the closing tag of the occurrence,
                            // and the outer loop then continues after it.
                            statuses.add(parseStatus(parser, delivery, position, details));
                            break;
                        case "service-name":
                            final String service = XmlText.readText(parser);
                            // An empty service name is not recorded.
                            if (StringUtils.isNotEmpty(service)) {
                                addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Service, service),
                                        delivery, details);
                            }
                            break;
                        // The changed date wins whatever order the two dates come in. If it comes
                        // first, dateSet makes the expected date be skipped; if it comes after, it
                        // overwrites the expected date.
                        case "changed-expected-date":
                            final RelativeDate changedDate = parseDate(parser);
                            if (changedDate != null) {
                                TrackingNumbers.setEstimatedDate(delivery, position, changedDate);
                                dateSet = true;
                            }
                            break;
                        case "expected-delivery-date":
                            if (!dateSet) {
                                final RelativeDate estDate = parseDate(parser);
                                if (estDate != null) {
                                    TrackingNumbers.setEstimatedDate(delivery, position, estDate);
                                }
                            }
                            break;
                    }
                }

                eventType = parser.next();
            }
        } catch (final XmlPullParserException exc) {
            // Errors are logged and end the parsing, but the statuses collected so far still reach
            // addStatuses below.
            Logger.get(Deliveries.getContext()).error(getName(), "XmlPullParserException",
                    exc);
        } catch (final IOException exc) {
            Logger.get(Deliveries.getContext()).error(getName(), "IOException",
                    exc);
        }

        addStatuses(statuses, true, false, true);
    }

    @Override
    public int getId() {
        return R.string.PostCA;
    }

    @Override
    public String getExtraHeader() {
        // Basic authorization value for the service, with user name and password encoded as
        // ISO-8859-1.
        Charset charset = StandardCharsets.ISO_8859_1;
        // API credentials
        return Credentials.basic("YOUR_API_USERNAME", "YOUR_API_PASSWORD", charset);
    }

    public final RelativeDate parseDate(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // An empty element such as <expected-delivery-date/> yields null instead of having its
        // text read; any other text is parsed as year-month-day.
        if (parser.isEmptyElementTag()) {
            return null;
        }

        return parseRelativeDateUs("yyyy-MM-dd", XmlText.readText(parser));
    }

    public final Status parseStatus(final XmlPullParser parser, final Delivery delivery,
                               final int position, final List<DeliveryDetail> details) throws IOException,
            XmlPullParserException {
        // Called with the parser on the occurrence start tag. Fields missing from the occurrence
        // stay empty strings.
        int eventType = parser.next();

        String ymd = "";
        String hm = "";
        String desc = "";
        String site = "";
        String province = "";
        String signed = "";

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "event-date":
                            ymd = XmlText.readText(parser);
                            break;
                        case "event-time":
                            hm = XmlText.readText(parser);
                            break;
                        case "event-description":
                            desc = XmlText.readText(parser);
                            break;
                        case "event-site":
                            site = XmlText.readText(parser);
                            break;
                        case "event-province":
                            province = XmlText.readText(parser);
                            break;
                        case "signatory-name":
                            signed = XmlText.readText(parser);
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Stop at the end of the current occurrence
                    if ("occurrence".equals(parser.getName())) {
                        // Setting END_DOCUMENT and continuing ends the loop without another
                        // next(). The parser is left on the closing tag, and the caller steps past
                        // it.
                        eventType = XmlPullParser.END_DOCUMENT;
                        continue;
                    }
                    break;
            }

            eventType = parser.next();
        }

       // The location combines the event site and province.
       final  String location = formatCityCountry(site, province);
        // A signatory name adds a Signatory detail as a side effect of reading the status.
        if (StringUtils.isNotEmpty(signed)) {
            addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Signatory, signed),
                    delivery, details);
        }

        // Date and time are joined with a space and parsed as year-month-day with hours, minutes
        // and seconds.
        return StatusFactory.create(delivery.getId(), DateStringBuilder.build(ymd, " ", hm,
                "yyyy-MM-dd HH:mm:ss"), desc, location, position);
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostCA;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // On canadapost.ca links, the details path segment is tried first, then trackingNumber,
        // then searchFor. On postescanada.ca links only p1 is read.
        if (url.contains("canadapost.ca")) {
            if (url.contains("details/")) {
                final String tn = extractDecoded(url, "details/", "/", false);
                delivery.set(Delivery.TRACKING_ID, tn);
            } else if (url.contains("trackingNumber=")) {
                final String tn = extractUrlParam(url, "trackingNumber", false);
                delivery.set(Delivery.TRACKING_ID, tn);
            } else if (url.contains("searchFor=")) {
                final String tn = extractUrlParam(url, "searchFor", false);
                delivery.set(Delivery.TRACKING_ID, tn);
            }
        } else if (url.contains("postescanada.ca") && url.contains("p1=")) {
            final String tn = extractUrlParam(url, "p1", false);
            delivery.set(Delivery.TRACKING_ID, tn);
        }
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostCaBackgroundColor;
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int position) {
        // Public tracking page in the same language as the API requests, with the tracking number
        // placed after the details fragment.
        final StringBuilder builder = new StringBuilder("https://www.canadapost.ca/track-reperage/")
                .append(getLanguageCode()).append("#/details/");
        return TrackingUrlBuilder.build(delivery, position, true, false, builder);
    }


}
