/*
 * Tracks Lithuanian post shipments by posting a search form and scraping the HTML result table.
 * getRequestBody sends the number as form data to the language-specific search page from getUrl.
 * onResponse reads three cells per row: status, location and date. supportsHistory returns false.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import language.LanguageChecker;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class PostLT extends Provider {
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostLT;
	}

	@Override
	public int getAltId() {
		return R.string.ShortPostLT;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostLT;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.black;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPostLtBackgroundColor;
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

	@Override
	public String getUrl(final Delivery delivery, final int flags, final String extraInfo) {
		return "https://old.post.lt/"
				+ (LanguageChecker.isLanguage("lt") ? "lt/pagalba/siuntu-paieska" : "en/help/parcel-search");
	}

	@Override
	public String getTrackingUrl(final String oldTrackingNumber) {
		// Removes commas from the given number and returns it.
		return StringUtils.remove(oldTrackingNumber, ",");
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int flags, final String extraInfo) {
		// Builds a form-encoded body with the number in parcel_numbers plus the fixed form_id and
		// op fields that the search form expects.
		return RequestBody.create(
				TrackingUrlBuilder.build(
						delivery, flags, true, false,
						new StringBuilder("parcel_numbers="), "&form_id=shipment_tracking_search_form&op=search"),
				HttpDefaults.FORM);
	}

	@Override
	public void onResponse(final String r, final Delivery delivery, final int flags, final ParseCallback<?, ?, ?> asyncLoader) {
		// Replaces any whitespace between ">" and a tag starting with "<t" by a newline, so "</td>
		// <td>" becomes "</td>\n<td>" before scanning.
		final HtmlScanner scanner = new HtmlScanner(r.replaceAll(">[\\s]*<t", ">\n<t"));
		// Moves past the results table marker and then its tbody, so scanning starts at the first
		// row.
		scanner.skipToAll(new String[] { "\"content-form-results-table", "<tbody>" });
		while (scanner.hasMore) {
			// Cells are read in order (status, location, date), each search stopping at
			// "</table>".
			final String status = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));
			final String location = TextUtils.clean(scanner.findBetween("<td>", "</td>", "</table>"));
			String date = scanner.findBetween("<td>", "</td>", "</table>");
			// entries without a time only carry the date
			if (date.length() < 12) {
				date = date + " 00:00";
			}
			// A date-only cell such as "y-M-d" has " 00:00" appended first, so it fits the "y-M-d
			// H:m" pattern.
			addStatusParams(DateParser.parse("y-M-d H:m", date), status, location, delivery.getId(), flags, false, true);
			// Moves to the next row; the search is bounded by "</table>", so the loop does not
			// read past the table.
			scanner.skipTo("<tr", "</table>");
		}
	}
}
