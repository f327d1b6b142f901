package de.mirezo.deliveries.providers;

import android.os.Parcelable;
import android.support.v4.media.a_2;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;
import java.util.Date;

import oc.TrackingNumbers;
import oc.StatusFactory;

import rc.DateParser;
import rc.ResourceText;
import rc.TextUtils;

import vc.DeliveryUrlBuilderWithSuffix;
import vc.StatusAdder;

import yc.ParseCallback;

import z1.HtmlScanner;

/**
 * Lazada Express parses day-grouped trace items and then reads an estimated delivery date.
 */
public class LazadaExp extends Provider {

	@Override
	public int getStringId() {
		return R.string.DisplayLazadaExp;
	}

	@Override
	public int getId() {
		return R.string.LazadaExp;
	}

	@Override
	public String getUrl(final Delivery delivery, final int offset, final String newId) {
		return DeliveryUrlBuilderWithSuffix.build(delivery, offset, true, false, a_2.a("https://tracker.lel.asia/tracker?trackingNumber="), "&lang=en-US");
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int offset, final ParseCallback<?, ?, ?> callback) {
		final HtmlScanner scanner = new HtmlScanner(response);

		int index = 1;
		final ArrayList<Status> statuses = new ArrayList<>();
		while (scanner.hasMore) {
			scanner.skipTo("trace\"");

			String header = null;
			// Because of the reset, each pass walks forward to the index-th date header.
			for (int i = 0; i < index; i++) {
				header = scanner.extractWithin("\"trace__date", "</div>");
				// The "<\"" prefix completes the tag cut by the extract so cleanHtml can strip it.
				// A result of exactly "<\"" means the header was empty.
				header = TextUtils.cleanHtml("<\"" + header, true);
			}
			index++;

			// Index growth plus the hasMore check ends the outer loop once no further header
			// exists.
			if (scanner.hasMore && !pe.b_2.r(header) && !header.equals("<\"")) {
				while (scanner.hasMore) {
					final String timestamp = TextUtils.cleanHtml(scanner.extract("trace__time\">", "</span>", "</table>"), true);
					final String description = TextUtils.stripHtml("<\"" + scanner.extract("trace__event-value", "</span>", "</table>"));
					final Date date = DateParser.adjustYear(DateParser.parse("dd MMM HH:mm", header +" "+ timestamp));
					// A description of exactly "<\"" had no text and is stored as null.
					StatusAdder.add(delivery, date, description.equals("<\"") ? null : description, null, offset, statuses);
					scanner.skipTo("trace__item", "</table>");
				}
				scanner.reset();
			}
		}
		addStatuses(statuses, true, false, true);
		// The estimated date sits outside the trace list, so the scan restarts from the top.
		scanner.reset();
		scanner.skipTo("Courier Delivery Estimated Time");
		final String estimatedDate = TextUtils.stripHtml(scanner.extractWithin("details__value\">", "</span>", "</div>"));
		final boolean wasRange = pe.b_2.b(estimatedDate, "-");
		// for a date range only the first date is parsed
		final RelativeDate delivered = parseRelativeDateUs("dd MMM yyyy", wasRange ? pe.b_2.U(pe.b_2.Q(estimatedDate, "-")) : estimatedDate);
		if (delivered != null) {
			TrackingNumbers.setEstimatedDate(delivery, offset, delivered);
			if (wasRange) {
				// For a range, the full text is also recorded as a status so the end date is not
				// lost.
				addStatusParams(StatusFactory.getStatusDate(delivery.getId(), offset, false, true), ResourceText.getString(R.string.SettingsDesignShowEstimatedDateTitle) + ": " + estimatedDate, null, delivery.getId(), offset, false, false);
			}
		}
	}

	@Override
	public int getShortNameId() {
		return R.string.ShortLazadaExp;
	}

	@Override
	public int getDescriptionId() {
		return android.R.color.white;
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if (url.contains("lel.asia") && url.contains("trackingNumber=")) {
			delivery.setValue(Delivery.TRACKING_ID, buildParamString(url, "trackingNumber", false));
		}
	}

	@Override
	public int getBackgroundColor() {
		return R.color.providerLazadaExpBackgroundColor;
	}

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

}
