/*
 * Fetches Borderfree package status as XML from a servlet keyed by order number and billing email,
 * and turns each PackageEvent element into a status. onResponse walks a pull parser and hands each
 * PackageEvent start tag to parsePackageEvent. That method reads the child fields up to the
 * matching end tag and adds one status. When a TrackingNum is present, it also passes that number
 * and the TrackingUrl to handleFurtherTracking. fetchTracking skips the request once any
 * DeliveryChild row exists for the delivery. getUrlDefault points at a separate tracking page with
 * the same two parameters.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;
import android.util.Xml;

import logging.Logger;

import database.SquidDatabase;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryChild;

import sql.Property;
import sql.Query;

import java.io.IOException;
import java.io.StringReader;

import storage.TrackingNumbers;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import database.Database;

import helpers.DateParser;

import xml.XmlText;

import org.apache.commons.lang3.StringUtils;

import tasks.ParseCallback;

public class Borderfree extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public String getUrl(final Delivery delivery, final int taxNumber, final String config) {
        // The order number is the delivery's tracking id, and billingEmail is the login email
        // stored for the delivery.
        return "https://services.fiftyone.com/PackageStatusServlet.srv?order=" +
                TrackingNumbers.getTrackingId(delivery, taxNumber, true, false) +
                "&billingEmail=" + TrackingNumbers.getLoginEmail(delivery, taxNumber, true);
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int taxNumber, final ParseCallback<?, ?, ?> parseCallback) {
        final XmlPullParser parser = Xml.newPullParser();
        try {
            // With namespace processing off, tag names are matched exactly as written in the
            // document.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // Trimming matters because whitespace before an XML declaration is a parse error for a
            // pull parser.
            parser.setInput(new StringReader(response.trim()));
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // parsePackageEvent consumes events up to this element's end tag, so the outer
                // loop resumes after the element.
                if (eventType == XmlPullParser.START_TAG && "PackageEvent".equals(parser.getName())) {
                    parsePackageEvent(parser, delivery, taxNumber);
                }
                eventType = parser.next();
            }
        } catch (final XmlPullParserException e) {
            Logger.get(Deliveries.getContext()).error(getName(), "XmlPullParserException", e);
        } catch (final IOException e) {
            Logger.get(Deliveries.getContext()).error(getName(), "IOException", e);
        }
    }

    @Override
    public int getId() {
        return R.string.Borderfree;
    }

    @Override
    public boolean fetchTracking(final Delivery delivery, final int taxNumber, final String oldTrackingId, final boolean forceUpdate, final ParseCallback<?, ?, ?> parseCallback) {
        final long deliveryId = delivery.getId();
        final SquidDatabase db = Database.INSTANCE.store;
        // Only existence matters here, so the query selects just the id column and limits itself
        // to one row.
        final Property[] fields = {DeliveryChild.ID};
        final Query query = new Query(fields);
        query.from(DeliveryChild.TABLE);
        query.where(DeliveryChild.DELIVERY.eq(deliveryId));
        query.limit(1);
        final boolean alreadyFetchedTef = db.fetchFirst(DeliveryChild.class, db.query(DeliveryChild.class, query)) != null;
        // Any DeliveryChild row for this delivery counts. In that case true is returned without
        // calling super, so no request is made.
        if (alreadyFetchedTef) {
            return true;
        }
        return super.fetchTracking(delivery, taxNumber, oldTrackingId, forceUpdate, parseCallback);
    }

    @Override
    public int getAltId() {
        return R.string.ShortBorderfree;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.black;
    }

    public final void parsePackageEvent(final XmlPullParser parser, final Delivery delivery, final int taxNumber) throws IOException, XmlPullParserException {
        // Fields start empty. A blank TrackingNum or TrackingUrl is turned into null, and a null
        // tefId is what stops the further-tracking step.
        String tefId = "";
        String trackingUrl = "";
        String city = "";
        String region = "";
        String country = "";
        String time = "";
        String comment = "";

        int eventType = parser.next();
        // The loop ends at document end or at the PackageEvent end tag. There eventType is forced
        // to END_DOCUMENT and continue skips parser.next(), leaving the parser on that end tag for
        // the outer loop.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Unknown tags are ignored, and a repeated tag overwrites the earlier value.
                    switch (parser.getName()) {
                        case "City":
                            city = XmlText.readText(parser);
                            break;
                        case "Region":
                            region = XmlText.readText(parser);
                            break;
                        case "Country":
                            country = XmlText.readText(parser);
                            break;
                        case "Time":
                            time = XmlText.readText(parser);
                            break;
                        case "Event":
                            comment = XmlText.readText(parser);
                            break;
                        case "TrackingNum":
                            tefId = StringUtils.trim(XmlText.readText(parser));
                            if (StringUtils.isEmpty(tefId)) {
                                tefId = null;
                            }
                            break;
                        case "TrackingUrl":
                            trackingUrl = StringUtils.trim(XmlText.readText(parser));
                            if (StringUtils.isEmpty(trackingUrl)) {
                                trackingUrl = null;
                            }
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("PackageEvent".equals(parser.getName())) {
                        eventType = XmlPullParser.END_DOCUMENT;
                        continue;
                    }
                    break;
            }
            eventType = parser.next();
        }
        // Only city, region and country feed the location; the four leading address parts are
        // passed as null.
        final String fullLocation = formatAddress(null, null, null, null, city, region, country);
        // Time is expected as day-month-year, 24-hour time with seconds, and a zone.
        addStatusParams(DateParser.parse("d-M-y H:m:s z", time), comment, fullLocation, delivery.getId(), taxNumber, false, true);
        if (tefId == null) {
            return;
        }
        // The TrackingUrl given here is null when its tag was blank.
        handleFurtherTracking(trackingUrl, tefId, delivery, taxNumber, getName());
    }

    @Override
    public String getCharset() {
        return "UTF-8";
    }

    @Override
    public void onUrlDetected(Delivery delivery, String url) {
        // The order parameter is taken only from URLs on the servlet host.
        if (url.contains("fiftyone.com") && url.contains("order=")) {
            delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "order", false));
        }
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int taxNumber) {
        return "https://services.fiftyone.com/tracking.srv?order=" + TrackingNumbers.getTrackingId(delivery, taxNumber, true, false) +
                "&billingEmail=" + TrackingNumbers.getLoginEmail(delivery, taxNumber, true);
    }
}
