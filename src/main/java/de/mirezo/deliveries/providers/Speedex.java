/*
 * Reads Speedex Greece voucher history from a Greek or English page, chosen by the app language.
 * onResponse runs the same row parser over two tables, resetting the scanner between them. The
 * parser rebuilds a date pattern for each row to suit 12- or 24-hour times and optional seconds.
 * getCharset has to agree with the page that getUrl chooses.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import language.LanguageChecker;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Speedex extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getId() {
		return R.string.Speedex;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerSpeedexTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aItemUrl) {
		// Greek users get the isapohi page, and all others get isapohien.
		return TrackingUrlBuilder.build(aDelivery, aIndex, true, false, new StringBuilder("http://speedex.gr/pelates/isapohi").append(LanguageChecker.isLanguage("el") ? "" : "en").append(".asp?voucher_code="));
	}

	@Override
	public void onResponse(final String aResponse, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aParseCallback) {
		// Whitespace before a closing tag whose name is made only of the letters a, f, o, n and t
		// is removed, which covers the a and font tags.
		HtmlScanner scanner = new HtmlScanner(aResponse.replaceAll("[\\s]+</([afont]+)>", "</$1>"));
		scanner.skipTo("<table width=\"100%\">");
		parseTable(scanner, aDelivery, aIndex);

		// The second table is searched from the top, independent of where parsing of the first
		// table stopped.
		scanner.reset();

		scanner.skipTo("<table border=\"0\" width=\"100%\">");
		parseTable(scanner, aDelivery, aIndex);
	}

	public final void parseTable(final HtmlScanner scanner, final Delivery aDelivery, final int aIndex) {
		while (scanner.hasMore) {
			// the first column is skipped
			scanner.findBetween("<font size=\"1\">", "</font>", "</table>");
			// The Greek morning and afternoon markers are turned into AM and PM so the pattern's
			// "a" can parse them.
			String date = TextUtils.clean(scanner.findBetween("<font size=\"1\">", "</font>", "</table>")).replace("πμ", "AM").replace("μμ", "PM");
			final String status = TextUtils.clean(scanner.findBetween("<font size=\"1\">", "</font>", "</table>"));
			final String location = TextUtils.clean(scanner.findBetween("<font size=\"1\">", "</font>", "</table>"));

			// A date with no time gets " 00:00" so the time part of the pattern always has input.
			if (StringUtils.length(date) < 12)
				date = date + " 00:00";
			final boolean isUnitedStates = StringUtils.containsAny(date, "AM", "PM");
			final boolean includeSeconds = StringUtils.countMatches(date, ':') > 1;
			// "dd/MM/yyyy 3:15:20 PM" yields "dd/MM/yyyy h:mm:ss a", while "dd/MM/yyyy 15:15"
			// yields "dd/MM/yyyy H:mm".
			final String datePattern = new StringBuilder("dd/MM/yyyy ").append(isUnitedStates ? "h" : "H").append(":mm").append(includeSeconds ? ":ss" : "").append(isUnitedStates ? " a" : "").toString();
			final Date parsedDate = DateParser.parse(datePattern, date);
			addStatusParams(parsedDate, status, location, aDelivery.getId(), aIndex, false, true);

			scanner.skipTo("<tr", "</table>");
		}
	}

	@Override
	public String getCharset() {
		// The Greek page is read as UTF-8, and the English page as windows-1253.
		return LanguageChecker.isLanguage("el") ? "UTF-8" : "windows-1253";
	}

	@Override
	public void onUrlDetected(final Delivery aDelivery, final String aUrl) {
		if (aUrl.contains("speedex.gr") && aUrl.contains("voucher_code=")) {
			String trackingId = extractUrlParam(aUrl, "voucher_code", false);
			aDelivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}
}
