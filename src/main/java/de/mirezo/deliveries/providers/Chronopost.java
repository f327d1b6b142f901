/*
 * Tracks Chronopost numbers through a SOAP service. getRequestBody posts a trackSkybillV2 envelope
 * with a language and the skybill number to a fixed endpoint. onResponse pull-parses the reply and
 * hands each events element to parseEvent. parseEvent reads date, zip code, office, label and any
 * extra name/value pairs until the closing events tag, then adds one status. getSupportedLanguage
 * picks the language for both the request and the browser link from getUrlDefault.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;
import android.util.Xml;


import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import okhttp3.RequestBody;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import language.LanguageChecker;

import logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import helpers.DateParser;
import helpers.TextUtils;

import storage.TrackingNumbers;

import xml.XmlText;

public class Chronopost extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public String getUrl(final Delivery pDelivery, final int pDetailsId, final String pLanguage) {
		return "https://www.chronopost.fr/tracking-cxf/TrackingServiceWS";
	}

	@Override
	public RequestBody getRequestBody(final Delivery pDelivery, final int pDetailsId, final String pLanguage) {
		// The envelope is split around the skybill number: language and opening tag form the
		// prefix, and the closing tags form the suffix.
		return RequestBody.create(TrackingUrlBuilder.build(pDelivery, pDetailsId,
				true, false,
				//@formatter:off
				new StringBuilder("<s11:Envelope xmlns:s11='http://schemas.xmlsoap.org/soap/envelope/'>\n" +
				"  <s11:Body>\n" +
				"    <ns1:trackSkybillV2 xmlns:ns1='https://cxf.tracking.soap.chronopost.fr/'>\n" +
				"      <language>").append(getSupportedLanguage()).append("</language>\n" +
				"      <skybillNumber>"), "</skybillNumber>\n" +
				"    </ns1:trackSkybillV2>\n" +
				"  </s11:Body>\n" +
				"</s11:Envelope>"),
				//@formatter:on
				HttpDefaults.XML);
	}

	@Override
	public void onResponse(final String pXml, final Delivery pDelivery, final int pDetailsId, final ParseCallback<?, ?, ?> pCallback) {
		final XmlPullParser parser = Xml.newPullParser();
		try {
			// With namespace processing off, getName returns the raw tag including any prefix, so
			// the names matched here and in parseEvent must appear unprefixed in the reply.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// Trimming removes whitespace before the XML declaration, which must come first in a
			// document.
			parser.setInput(new StringReader(pXml.trim()));
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
					case XmlPullParser.START_TAG:
						switch (parser.getName()) {
							case "events":
								// parseEvent reads up to this event's closing tag, so the outer
								// loop resumes after it.
								parseEvent(parser, pDelivery, pDetailsId);
								break;
						}
						break;
				}
			}
		} catch (final XmlPullParserException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "XmlPullParserException", e);
		} catch (final IOException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "IOException", e);
		}
	}


	@Override
	public int getId() {
		return R.string.Chronopost;
	}

	@Override
	public int getAltId() {
		return R.string.ShortChronopost;
	}

	public final String getSupportedLanguage() {
		final String language = LanguageChecker.getLanguage();
		// The six listed codes are returned unchanged; any other, e.g. pl, becomes en.
		switch (language) {
			case "de":
			case "es":
			case "fr":
			case "it":
			case "nl":
			case "pt":
				break;
			default:
				return "en";
		}
		return language;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}


	public final void parseEvent(final XmlPullParser pParser, final Delivery pDelivery, final int pDetailsId) throws IOException, XmlPullParserException {
		// Every field starts empty, so a missing element gives an empty part instead of a value
		// left over from another event.
		String date = "";
		String zipCode = "";
		String officeLabel = "";
		String eventLabel = "";
		String additionalInfo = "";
		int event = pParser.next();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				switch (pParser.getName()) {
					case "eventDate":
						date = XmlText.readText(pParser);
						break;
					case "zipCode":
						zipCode = XmlText.readText(pParser);
						break;
					case "officeLabel":
						officeLabel = XmlText.readText(pParser);
						break;
					case "eventLabel":
						eventLabel = XmlText.readText(pParser);
						break;
					// Each infoCompList adds one name and value pair joined by ": " to
					// additionalInfo, with a line break between pairs.
					case "infoCompList":
						String infoText = null;
						String name = null;
						int infoNeg = pParser.next();
						while (infoNeg != XmlPullParser.END_DOCUMENT) {
							if (infoNeg == XmlPullParser.START_TAG) {
								switch (pParser.getName()) {
									case "name":
										name = XmlText.readText(pParser);
										break;
									case "value":
										infoText = XmlText.readText(pParser);
										break;
								}
							} else if (infoNeg == XmlPullParser.END_TAG && "infoCompList".equals(pParser.getName())) {
								break;
							}
							infoNeg = pParser.next();
						}
						additionalInfo = TextUtils.join(additionalInfo, TextUtils.join(name, infoText, ": "), "\n");
						break;
				}
			} else if (event == XmlPullParser.END_TAG && "events".equals(pParser.getName())) {
				// End of the current event element
				break;
			}
			event = pParser.next();
		}
		// eventDate is read with pattern y-M-d'T'H:m, a date and time joined by T, down to
		// minutes.
		final Date d = DateParser.parse("y-M-d'T'H:m", date);
		// The status text is the event label followed by the extra info lines. The location is
		// built from zip code and office label, with no city.
		addStatusParams(d, TextUtils.join(eventLabel, additionalInfo, "\n"), formatPostCodeCityCountry(zipCode, null, officeLabel), pDelivery.getId(), pDetailsId, false, true);
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		if (pUrl.contains("chronopost.fr") && pUrl.contains("listeNumerosLT=")) {
			pDelivery.set(Delivery.TRACKING_ID, extractUrlParam(pUrl, "listeNumerosLT", false));
		}
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerChronopostBackgroundColor;
	}

	@Override
	public String getUrlDefault(final Delivery pDelivery, final int pDetailsId) {
		final String language = getSupportedLanguage();
		// The site path is fr only for French and en otherwise, while the lang parameter keeps the
		// supported code, e.g. de gives path en with lang=de.
		return new StringBuilder("http://www.chronopost.fr/").append("fr".equals(language) ? language : "en").append("/chrono_suivi_search?listeNumerosLT=")
				.append(TrackingNumbers.getTrackingId(pDelivery, pDetailsId, true, false)).append("&lang=").append(language).toString();
	}

}
