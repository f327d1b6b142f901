/*
 * Reads Siodemka shipment history from a posted search form. getRequestBody sends the tracking
 * number to the fixed monitoring URL, and onResponse takes location, date and info cells from each
 * row of the result table, then adds them all in one batch.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;

import storage.StatusFactory;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

import de.mirezo.deliveries.network.HttpDefaults;

public class Siodemka extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getId() {
		return R.string.Siodemka;
	}

	@Override
	public int getAltId() {
		return R.string.ShortSiodemka;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerSiodemkaBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aItemUrl) {
		return "https://www.siodemka.com/monitoring-przesylek";
	}

	@Override
	public void onResponse(final String aResponse, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aParseCallback) {
		// A line break is put between adjacent tags before scanning.
		HtmlScanner scanner = new HtmlScanner(aResponse.replace("><t", ">\n<t"));
		final ArrayList<Status> parseResults = new ArrayList<>();
		scanner.skipTo("mycell");
		while (scanner.hasMore) {
			// The three cell classes tell the columns apart, and each row is read in the order
			// location, date, info.
			final String location = TextUtils.clean(scanner.findBetween("<td class=\"subtable_4\">", "</td>", "</table>"));
			final String dateString = scanner.findBetween("<td class=\"subtable_4a\">", "</td>", "</table>");
			final String info = TextUtils.clean(scanner.findBetween("<td class=\"subtable_4b\">", "</td>", "</table>"));
			// The date cell must match yyyy-MM-dd HH:mm.
			final Date parsedDate = DateParser.parse("yyyy-MM-dd HH:mm", dateString);
			parseResults.add(StatusFactory.create(aDelivery.getId(), parsedDate, info, location, aIndex));

			// "table_null" marks the next row, and the loop ends at the end of the table.
			scanner.skipTo("table_null", "</table>");
		}

		addStatuses(parseResults, true, false, true);
	}

	@Override
	public RequestBody getRequestBody(final Delivery aDelivery, final int aIndex, final String aItemUrl) {
		// The tracking number goes in numeryprzesylek, and the two extra form fields are sent
		// empty.
		return RequestBody.create(TrackingUrlBuilder.build(aDelivery, aIndex, true, false, new StringBuilder("numeryprzesylek="), "&nraukcji=&nickallegro="), HttpDefaults.FORM);
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}
}
