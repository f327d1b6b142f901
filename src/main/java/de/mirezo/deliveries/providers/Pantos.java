/*
 * Fetches a carrier's tracking events by POSTing the tracking number as the hblNo form field to a
 * fixed AJAX endpoint and parsing the XML reply. getUrlDefault instead builds a viewable popup
 * page link for the user. onResponse collects four parallel lists of element text (port, date,
 * time, event name) in document order. It then pairs them by index into one status per port. URL
 * detection takes the quickNo parameter as the tracking number.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import helpers.DateParser;

import okhttp3.RequestBody;

import de.mirezo.deliveries.network.HttpDefaults;

import builders.TrackingUrlBuilder;

import xml.XmlText;

import tasks.ParseCallback;

public class Pantos extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.Pantos;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPantosBackgroundColor;
	}

	@Override
	public String getUrlDefault(final Delivery delivery,
								final int position) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("http://totprd.pantos.com/jsp/gsi/vm/popup/notLoginTrackingListExpressPoPup.jsp?quickType=HBL_NO&quickNo="));
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String emailLanguage) {
		return "http://totprd.pantos.com/gsi/vm/intrnTrckgMgnt/inqTrckgEvntList.ajax";
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery,
									  final int position,
									  final String url) {
		return RequestBody.create(TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("hblNo=")),
								  HttpDefaults.FORM);
	}

	@Override
	public void onResponse(final String response, final Delivery delivery,
						   final int position, final ParseCallback<?, ?, ?> parseCallback) {
		final List<String> ports = new ArrayList<String>();
		final List<String> dates = new ArrayList<String>();
		final List<String> times = new ArrayList<String>();
		final List<String> events = new ArrayList<String>();
		final XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setFeature(
				XmlPullParser.FEATURE_PROCESS_NAMESPACES,
				false);
			parser.setInput(new StringReader(response));

			// The first tag must be xsync. If it is not, require throws, the catch below logs the
			// error, and no status is added.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "xsync");

			int eventType = parser.getEventType();

			// Every start tag in the document is checked by name whatever its nesting, so each
			// list fills in the order its elements appear.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("portCd".equals(parser.getName())) {
						ports.add(XmlText.readText(parser));
					} else if ("actEvntLoclYmd".equals(parser.getName())) {
						dates.add(XmlText.readText(parser));
					} else if ("actEvntLoclHm".equals(parser.getName())) {
						times.add(XmlText.readText(parser));
					} else if ("evntNm".equals(parser.getName())) {
						events.add(XmlText.readText(parser));
					}
				}
				eventType = parser.next();
			}

			final int portsCount = ports.size();
			final int datesCount = dates.size();
			final int timesCount = times.size();
			final int eventsCount = events.size();

			// Ports drive the loop: the i-th port is paired with the i-th date, time and event. A
			// shorter list yields an empty string instead of an index error, and dates, times or
			// events beyond the port count are ignored.
			for (int i = 0; i < portsCount; i++) {
				String datePart = "";
				if (datesCount > i) {
					datePart = dates.get(i);
				}
				String timePart = "";
				if (timesCount > i) {
					timePart = times.get(i);
				}
				// A time without a colon, including a missing one, becomes midnight. For example,
				// a date of "2021-04-02" with no time is parsed as "2021-04-02 00:00".
				if (!timePart.contains(":")) {
					timePart = "00:00";
				}
				final Date date = DateParser.parse("yyyy-MM-dd HH:mm", datePart + " " + timePart);

				String text = "";
				if (eventsCount > i) {
					text = events.get(i);
				}

				// The port code is passed as the location of each status.
				addStatusParams(date,
								text,
								ports.get(i),
								delivery.getId(),
								position,
								false,
								true);
			}
		} catch (XmlPullParserException e) {
			// Statuses are only created after the whole document has been read. An XML or I/O
			// error during reading is therefore logged and leaves this delivery with no new
			// statuses from this response.
			Logger.get(Deliveries.getContext()).error(getName(), "XmlPullParserException", e);
		} catch (IOException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "IOException", e);
		}
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if (url.contains("pantos.com") && url.contains("quickNo=")) {
			final String trackingId = extractUrlParam(url, "quickNo", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}

}
