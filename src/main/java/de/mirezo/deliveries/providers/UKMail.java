/*
 * Tracks UK Mail parcels by scraping the carrier's manage-my-delivery web page. parseUrl copies a
 * consignment number from a pasted link into the delivery. getDeliveryUrl builds the page address
 * from the con number and an optional postcode. getHeaders sends that same address as the Referer,
 * and parseResponse turns each row of the events table into a tracking event.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import support.text.builder.helpers.StringConcat;
import app.core.common.tracking.TrackingCallback;
import app.core.common.helpers.DateHelper;
import app.core.common.helpers.ResourceHelper;
import app.core.common.helpers.TrackingResponse;
import external.lang.text.util.StringChecks;

import java.util.HashMap;

public class UKMail extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.CreatorImpl();

	@Override
	public int getName() {
		return R.string.UKMail;
	}

	@Override
	public int getTextColor() {
		return android.R.color.white;
	}

	@Override
	public String getUserAgent() {
		return ResourceHelper.getString(R.string.FakeUserAgent);
	}

	@Override
	public boolean isWebRequest() {
		return true;
	}

	@Override
	public HashMap<String, String> getHeaders(final String url, final Delivery delivery, final int urlNumber) {
		// The page being requested is sent as its own Referer.
		return StringConcat.mapOf(1, "Referer", url);
	}

	@Override
	public void parseUrl(Delivery delivery, String url) {
		// SearchString is checked before con, so a link carrying both uses SearchString. Links
		// from any other host leave the delivery unchanged.
		if (url.contains("ukmail.com")) {
			if (url.contains("SearchString=")) {
				String number = getQueryParam(url, "SearchString", false);
				delivery.setValue(Delivery.NUMBER, number);
			} else if (url.contains("con=")) {
				String number = getQueryParam(url, "con", false);
				delivery.setValue(Delivery.NUMBER, number);
			}
		}
	}

	@Override
	public void parseResponse(final TrackingResponse trackingResponse, final Delivery delivery, final int urlNumber, final TrackingCallback feedbackTrackingCallback) {
		// Strip attributes and surrounding whitespace so every cell reads as <td>value</td>
		final TrackingResponse response = new TrackingResponse(trackingResponse.body
				.replaceAll("<td[ nowrap=\"]*>[\\s]+", "<td>")
				.replaceAll("[\\s]+</td>", "</td>"));
		// Each event row starts at a top-row tr. Its cells are read in order as date, time and
		// event name, and every read is bounded by </table>, so parsing stops at the end of the
		// events table.
		for (response.setBoundaries(new String[]{"<tr class=\"top-row\">", "</tr>"}); response.hasMore; ) {
			final String date = DateHelper.cleanDay(response.readBetween("<td>", "</td>", new String[]{"</table>"}));
			final String time = response.readBetween("<td>", "</td>", new String[]{"</table>"});
			final String name = response.readBetween("<td>", "</td>", new String[]{"</table>"});
			// Date and time are joined with a single space and must then match the pattern as one
			// string.
			addEvent(StringConcat.joinAndParseDate(date, " ", time, "dd MMMMM yyyy HH:mm"), name, null, delivery.getId(), urlNumber, false, true);
			// Advances to the next row start before hasMore is checked again.
			response.skipTo("<tr", new String[]{"</table>"});
		}
	}

	@Override
	public String getDeliveryUrl(Delivery delivery, int urlNumber, String customUrl) {
		final String postcode = getPostCode(delivery, urlNumber);
		// When the postcode is empty, no parameter is appended and the URL ends with the con
		// number.
		final String postcodeParameter = StringChecks.isNotEmpty(postcode) ? StringConcat.concat("&postCode=", postcode) : "";
		return new StringBuilder()
				.append("https://www.ukmail.com/manage-my-delivery/manage-my-delivery/?con=")
				.append(getConNumber(delivery, urlNumber))
				.append(postcodeParameter)
				.toString();
	}

	@Override
	public int getBackgroundColor() {
		return R.color.providerUkMailBackgroundColor;
	}

	@Override
	public int getDisplayName() {
		return R.string.DisplayUKMail;
	}
}
