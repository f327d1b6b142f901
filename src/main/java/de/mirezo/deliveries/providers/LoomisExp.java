/*
 * Scrapes an HTML tracking page in which each tracking-detail block holds three col-md-4 cells:
 * date, event name and description. A row whose name mentions the estimated delivery date only
 * sets the delivery's estimated date and is not kept as a status. Every other row becomes a
 * status, and all are added in one batch after the loop.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;

import storage.StatusFactory;
import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class LoomisExp extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.LoomisExp;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayLoomisExp;
	}

	@Override
	public int getAltId() {
		return R.string.ShortLoomisExp;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerLoomisExpBackgroundColor;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerLoomisExpTextColor;
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pProviderSequence, final String pLocale) {
		return TrackingUrlBuilder.build(pDelivery, pProviderSequence, true, false, new StringBuilder("https://www.loomis-express.com/loomship/en/Track/TrackStatus?wbs="));
	}

	@Override
	public void onResponse(final String pResponse, final Delivery pDelivery, final int pProviderSequence, final ParseCallback<?, ?, ?> pCallback) {
		// Strips whitespace after each col-md-4 opening and before each closing div, so the three
		// cells are captured without padding.
		final HtmlScanner scanner = new HtmlScanner(pResponse.replaceAll("col-md-4\">[\\s]+", "col-md-4\">").replaceAll("[\\s]+</div>", "</div>"));
		scanner.skipTo("track-grid");
		// "<script" bounds every search, so rows are read only up to the first script after the
		// grid.
		scanner.skipTo("tracking-detail", "<script");
		final ArrayList<Status> statuses = new ArrayList<>();
		while (scanner.hasMore) {
			final String date = scanner.findBetween("col-md-4\">", "</div>", "<script");
			final String name = TextUtils.clean(scanner.findBetween("col-md-4\">", "</div>", "<script"));
			final String description = TextUtils.clean(scanner.findBetween("col-md-4\">", "</div>", "<script"));
			// Reads year, month, day, hour and minute in that order, e.g. "2021-03-05 09:07".
			final Date dateOfStatus = DateParser.parse("y-M-d H:m", date);
			// StringUtils.contains is false for a null name, so such a row is kept as an ordinary
			// status.
			if (StringUtils.contains(name, "Estimated Delivery Date")) {
				TrackingNumbers.setEstimatedDate(pDelivery, pProviderSequence, RelativeDate.of(dateOfStatus));
			} else {
				statuses.add(StatusFactory.create(pDelivery.getId(), dateOfStatus, name, description, pProviderSequence));
			}
			scanner.skipTo("tracking-detail", "<script");
		}

		addStatuses(statuses, true, false, true);
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		if (pUrl.contains("loomis-express.com")) {
			// A PieceNumber parameter takes precedence over wbs when a link has both.
			if (pUrl.contains("PieceNumber=")) {
				pDelivery.set(Delivery.TRACKING_ID, extractUrlParam(pUrl, "PieceNumber", false));
			} else if (pUrl.contains("wbs=")) {
				pDelivery.set(Delivery.TRACKING_ID, extractUrlParam(pUrl, "wbs", false));
			}
		}
	}
}
