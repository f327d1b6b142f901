package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import java.util.ArrayList;

import oc.StatusFactory;

import rc.TextUtils;

import vc.DateStringBuilder;
import vc.StatusAdder;

import pe.StringUtils;

import z1.HtmlScanner;

import yc.ParseCallback;

import vc.TrackingUrlBuilder;

public class ParcelforceWorldwide extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.ParcelforceWorldwide;
	}

	@Override
	public int getAltId() {
		return R.string.ShortParcelforceWorldwide;
	}

	@Override
	public int getDescriptionId() {
		return android.R.color.white;
	}

	@Override
	public int getShortNameId() {
		return R.color.providerParcelforceWorldwideBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String emailLanguage) {
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("https://www.parcelforce.com/track-trace?trackNumber="));
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position,
						   final ParseCallback<?, ?, ?> parseCallback) {
		// Any whitespace before a tag starting with "<t" becomes one newline, so cells line up the
		// same way whatever the source formatting.
		final HtmlScanner scanner = new HtmlScanner(response.replaceAll("[\\s]*<t", "\n<t"));
		// The optional seek means a missing table is not an error; hasMore then picks the fallback
		// branch.
		scanner.seekOptional("sticky-enabled");
		if (scanner.hasMore) {
			final ArrayList<Status> statuses = new ArrayList<>();
			while (scanner.hasMore) {
				final String date = scanner.extractUntil("date\">", "</td>", "</table>");
				final String time = scanner.extractUntil("time\">", "</td>", "</table>");
				final String location = TextUtils.normalize(scanner.extractUntil("location\">", "</td>", "</table>"), true);
				String text = TextUtils.stripHtml(scanner.extractUntil("desc\">", "</td>", "</table>"));
				// A blank description becomes "-" while rows remain, so the entry is not lost for
				// lacking text.
				if (StringUtils.isBlank(text) && scanner.hasMore) {
					text = "-";
				}
				StatusAdder.add(delivery, DateStringBuilder.build(date, " ", time, "dd/M/yyyy H:mm"), text, location, position, statuses);
				scanner.seek("<tr", "</table>");
			}
			addStatuses(statuses, true, false, true);
			// The signatory line is searched from the start of the page, not after the table.
			scanner.reset();
			final String signedFor = scanner.extractUntil("igned for by ", "<");
			if (StringUtils.isNotBlank(signedFor)) {
				addDetail(R.string.Signatory, signedFor, delivery, position);
			}
		} else {
			scanner.reset();
			scanner.seek("\"track-info\"");
			final String status = TextUtils.stripHtml(scanner.extractUntil("<p>", "</p>", "</div>"));
			// With no event table, the track-info message is stored as a single no-result status.
			addStatusParams(StatusFactory.createNoResult(delivery.getRowId(), position, false, false), status, null,
					delivery.getRowId(), position, false, false);
		}
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if (url.contains("parcelforce.com") && url.contains("trackNumber=")) {
			final String trackingId = buildParamString(url, "trackNumber", false);
			delivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}

}
