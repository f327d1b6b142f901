/*
 * Tracks Moldovan post shipments by loading an HTML tracking page and reading its table rows. The
 * page language is Romanian or Russian when the default locale uses one of them, and English
 * otherwise. onResponse picks its date pattern by the same test, so the pattern follows the
 * language of the page that was requested. onUrlDetected takes the number from an "itemid" or "id"
 * parameter.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Locale;

import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class PostMD extends Provider {
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.PostMD;
	}

	@Override
	public int getStringId() {
		return R.string.DisplayPostMD;
	}

	@Override
	public int getAltId() {
		return R.string.ShortPostMD;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerPostMdTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerPostMdBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int flags, final String extraInfo) {
		final String lang = Locale.getDefault().getLanguage();
		// The language path segment is "ro" or "ru" when the default locale uses it, and "en" for
		// any other language.
		return String.format("http://www.posta.md/%s/tracking?id=%s", StringUtils.equalsAny(lang, "ro", "ru") ? lang : "en", TrackingNumbers.getTrackingId(delivery, flags, true, false));
	}

	@Override
	public void onResponse(final String r, final Delivery delivery, final int flags, final ParseCallback<?, ?, ?> asyncLoader) {
		final HtmlScanner scanner = new HtmlScanner(r);
		// Moves to the tracking table and then to its first "row" element.
		scanner.skipToAll(new String[] { "\"tracking-table\"", "\"row" });

		final String myLang = Locale.getDefault().getLanguage();
		// Romanian and Russian pages show dates with dots and English pages with slashes, both
		// followed by " - " and the time.
		final String format = StringUtils.equalsAny(myLang, "ro", "ru") ? "dd.MM.yyyy - HH:mm" : "dd/MM/yyyy - HH:mm";
		while (scanner.hasMore) {
			// Each field is searched up to the table's "footer", so no field is read past the
			// table.
			final String date = scanner.findBetween("date\">", "</div>", "\"footer\"");
			final String countryName = scanner.findBetween("country\">", "</div>", "\"footer\"");
			// The location is followed by the country name in parentheses.
			final String location = TextUtils.joinWrapped(scanner.findBetween("location\">", "</div>", "\"footer\""), countryName, " (", ")");
			final String message1 = scanner.findBetween("event\">", "</div>", "\"footer\"");
			final String message2 = scanner.findBetween("extra\">", "</div>", "\"footer\"");
			// The "event" text is followed by the "extra" text in parentheses.
			addStatusParams(DateParser.parse(format, date), TextUtils.joinWrapped(message1, message2, " (", ")"), location, delivery.getId(), flags, false, true);
			scanner.skipTo("\"row", "\"footer\"");
		}
	}

	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if (url.contains("posta.md")) {
			// "itemid=" is checked first, because a link with "itemid=" also contains "id=" and
			// would otherwise yield the wrong parameter.
			if (url.contains("itemid=")) {
				final String trackingNumber = extractUrlParam(url, "itemid", false);
				delivery.set(Delivery.TRACKING_ID, trackingNumber);
			} else if (url.contains("id=")) {
				final String trackingNumber = extractUrlParam(url, "id", false);
				delivery.set(Delivery.TRACKING_ID, trackingNumber);
			}
		}
	}
}
