/*
 * Tracks bpost international items by fetching an XML document and reading it with a pull parser.
 * onResponse walks the document and hands each top-level "status" element to parseStatus.
 * parseStatus reads the date, location and description of that one entry, picks the description in
 * the device language, and adds one status. The parser is shared and moves only forward, so each
 * parseStatus call must end on its entry's closing tag, letting the outer loop continue from
 * there.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;
import android.util.Xml;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import storage.TrackingNumbers;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import helpers.DateParser;

import tasks.ParseCallback;

import org.apache.commons.lang3.StringUtils;

import xml.XmlText;

public class BPostIntl extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.BPostIntl;
    }

    @Override
    public int getAltId() {
        return R.string.ShortBPost;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerBPostBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public String getUrl(final Delivery pDelivery, final int pItemPosition, final String pTrackingNumber) {
        // Both the page language and the tracking id go into the query string. The language is a
        // code from getLanguage3.
        return String.format(
                "http://www.bpost2.be/bpi/track_trace/find.php?search=s&lng=%s&trackcode=%s",
                getLanguage3(),
                TrackingNumbers.getTrackingId(pDelivery, pItemPosition, true, false));
    }

    @Override
    public void onResponse(final String pHtml, final Delivery pDelivery, final int pItemPosition,
                           final ParseCallback<?, ?, ?> pParseCallback) {
        final XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // Surrounding whitespace is trimmed before the text is handed to the parser.
            final String html = pHtml.trim();
            parser.setInput(new StringReader(html));
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // parseStatus returns with the parser on this entry's closing "status" tag, so the
                // next parser.next() here moves to the element after the entry.
                if ((eventType == XmlPullParser.START_TAG) && (STATUS.equals(parser.getName()))) {
                    parseStatus(parser, pDelivery, pItemPosition);
                }
                eventType = parser.next();
            }
        } catch (final XmlPullParserException e) {
            // A parse error ends reading, but statuses already added by earlier parseStatus calls
            // stay.
            Logger.get(Deliveries.getContext()).error(getName(), "XmlPullParserException", e);
        } catch (final IOException e) {
            Logger.get(Deliveries.getContext()).error(getName(), "IOException", e);
        }
    }

    public final String getLanguage3() {
        final Locale locale = Locale.getDefault();
        final String language = locale.getLanguage();
        // "de", "fr" and "nl" pass through, and any other device language falls back to "en".
        return StringUtils.equalsAny(language, "de", "fr", "nl") ? language : "en";
    }

    public final void parseStatus(final XmlPullParser parser, final Delivery pDelivery, final int pItemPosition) throws IOException,
            XmlPullParserException {
        // Fields start empty, so an entry without a dateTime or location element still produces a
        // status, with empty text for that field.
        String date = "";
        String details = "";
        String location = "";
        final String language3 = getLanguage3();
        int eventType = parser.next();

        // reads until the closing status tag of the current entry
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case datetime:
                            date = XmlText.readText(parser);
                            break;
                        // A status nested inside the entry holds one child per language. Its own
                        // closing tag ends only this inner loop, and the outer loop goes on with
                        // the next event after it.
                        case STATUS:
                            // nested status element holds one description per language
                            eventType = parser.next();
                            // Reset to null, so the description stays null when no child matches
                            // the chosen language.
                            details = null;
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                switch (eventType) {
                                    case XmlPullParser.START_TAG:
                                        // The language code is used as an element name, so under
                                        // an "fr" locale the text of the "fr" child is taken.
                                        if (language3.equals(parser.getName())) {
                                            details = XmlText.readText(parser);
                                        }
                                        break;
                                    case XmlPullParser.END_TAG:
                                        if (STATUS.equals(parser.getName())) {
                                            eventType = XmlPullParser.END_DOCUMENT;
                                            continue;
                                        }
                                }
                                eventType = parser.next();
                            }
                            break;
                        case LOCATION:
                            location = XmlText.readText(parser);
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Reaching this means the entry's own closing tag. Setting END_DOCUMENT and
                    // continuing exits the loop without calling parser.next(), which leaves the
                    // parser on that tag for the caller.
                    if (STATUS.equals(parser.getName())) {
                        eventType = XmlPullParser.END_DOCUMENT;
                        continue;
                    }
            }
            eventType = parser.next();
        }

        // The date is parsed as "dd-MM-yyyy HH:mm:ss", and the description and location become the
        // status text and detail.
        addStatusParams(DateParser.parse("dd-MM-yyyy HH:mm:ss", date), details, location, pDelivery.getId(), pItemPosition, false, false);
    }

    /**
     * Element names matched by both parsing loops.
     */
    private static final String STATUS = "status";
    private static final String datetime = "dateTime";
    private static final String LOCATION = "location";
}
