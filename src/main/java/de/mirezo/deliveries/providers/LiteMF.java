/*
 * Scrapes a tracking web page, requested in Russian when that is the app language and in English
 * otherwise. onResponse first collects one status per row of the tracking events list. It then
 * reads weight, courier, receiver and delivery point from a copy of the page with whitespace
 * trimmed around cell text. It adds all collected statuses in one batch at the end, after the
 * details have been merged into the stored detail list.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;


import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import language.LanguageChecker;

import storage.DeliveryDetailStore;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.StatusAdder;
import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class LiteMF extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.LiteMF;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerLiteMfBackgroundColor;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pProviderSequence, final String pLocale) {
		// The language segment here must agree with the locale chosen for date parsing in
		// onResponse, since month names on the page follow it.
		return TrackingUrlBuilder.build(pDelivery, pProviderSequence, true, false, new StringBuilder("http://litemf.com/").append(LanguageChecker.isLanguage("ru") ? "ru" : "en").append("/tracking/"));
	}

	@Override
	public void onResponse(final String pResponse, final Delivery pDelivery, final int pProviderSequence, final ParseCallback<?, ?, ?> pCallback) {
		final HtmlScanner scanner = new HtmlScanner(pResponse);
		final ArrayList<Status> statuses = new ArrayList<>();

		// Russian month names are parsed with a Russian locale, English ones with Locale.US,
		// matching the language chosen in getUrl.
		final DateFormat dateFormat = DateParser.formatFor("dd MMMMM yyyy HH:mm", LanguageChecker.isLanguage("ru") ? new Locale("ru") : Locale.US);
		scanner.skipTo("\"tracking_events_list\"");
		while (scanner.hasMore) {
			// Each event row holds a day div, then a line with the time, a location span and a
			// line with the description; "</table>" bounds each search so it cannot run past the
			// list.
			final String dateString = scanner.findBetween("day\">", "</div>", "</table>");
			final String timeEntry = scanner.nextLine("</table>");
			final String location = TextUtils.clean(scanner.findBetween("location_data\">", "</span>", "</table>"));
			final String description = scanner.nextLine("</table>");
			String timeString = timeEntry.contains("time\">") ? TextUtils.clean(StringUtils.substringBetween(timeEntry, "time\">", "</div>")) : null;
			// A row without a time still yields a date: "12 March 2020" becomes "12 March 2020
			// 00:00" before parsing.
			if (StringUtils.isEmpty(timeString)) {
				timeString = "00:00";
			}
			// The description is taken from the details span only when that line has one;
			// otherwise null is passed.
			StatusAdder.add(pDelivery, DateParser.parse(dateFormat, dateString + " " + timeString), location, description.contains("details\">") ? TextUtils.clean(StringUtils.substringBetween(description, "details\">", "</span>")) : null,
					pProviderSequence, statuses);
			// Moves to the next row; reaching the end of the table ends the loop.
			scanner.skipTo("<tr", "</table>");
		}

		final List<DeliveryDetail> details = DeliveryDetailStore.load(pDelivery.getId(), pProviderSequence, false);
		// The two replacements remove whitespace after value"> or title"> and before </td>, so a
		// cell like value">, newline, "2 kg", newline, </td> becomes value">2 kg</td> and
		// findBetween captures the bare text.
		final HtmlScanner detailsScanner = new HtmlScanner(pResponse.replaceAll("(value|title)+\">[\\s]+", "$1\">").replaceAll("[\\s]+</td>", "</td>"));
		// Steps first into the package data block, then to its weight row, so a "weight" string
		// elsewhere on the page is not matched.
		detailsScanner.skipToAll(new String[]{"package_data", "\"weight\""});
		final String weight = TextUtils.clean(detailsScanner.findBetween("value\">", "</td>", "</tr>"));
		// Weight is stored only when non-empty; courier and receiver below are passed to
		// addOrMergeDetail even when empty.
		if (StringUtils.isNotEmpty(weight)) {
			addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pProviderSequence, R.string.Weight, weight), pDelivery, details);
		}

		// Each field search restarts from the top of the page, so the order of the rows in the
		// package block does not matter.
		detailsScanner.reset();
		detailsScanner.skipToAll(new String[]{"package_data", "\"courier\""});
		final String courier = TextUtils.clean(detailsScanner.findBetween("value\">", "</td>", "</tr>"));
		addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pProviderSequence, R.string.Provider, courier), pDelivery, details);

		detailsScanner.reset();
		detailsScanner.skipToAll(new String[]{"package_data", "\"receiver\""});
		final String receiver = TextUtils.clean(detailsScanner.findBetween("value\">", "</td>", "</tr>"));
		addOrMergeDetail(DeliveryDetailStore.create(pDelivery.getId(), pProviderSequence, R.string.Recipient, receiver), pDelivery, details);

		// No reset here: the delivery point search continues from where the receiver value was
		// found.
		detailsScanner.skipTo("\"delviery_point\">");
		final String deliveryPointTitle = TextUtils.clean(detailsScanner.findBetween("title\">", "</td>", "</tr>"));
		final String deliveryPointAddress = TextUtils.clean(detailsScanner.findBetween("value\">", "</td>", "</tr>"));
		// Both title and address must be non-empty; the page's own title then becomes the detail
		// label.
		if (StringUtils.isNoneEmpty(deliveryPointTitle, deliveryPointAddress)) {
			addOrMergeDetail(DeliveryDetailStore.createFrom(pDelivery.getId(), pProviderSequence, deliveryPointTitle, deliveryPointAddress), pDelivery, details);
		}

		addStatuses(statuses, true, false, true);
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		// The tracking id is the path segment after "tracking/", e.g.
		// litemf.com/en/tracking/AB123/ gives AB123.
		if (pUrl.contains("litemf.com") && pUrl.contains("tracking/")) {
			pDelivery.set(Delivery.TRACKING_ID, extractDecoded(pUrl, "tracking/", "/", false));
		}
	}
}
