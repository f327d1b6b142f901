package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import androidx.activity.result.c_2;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;

import shared.StringJoiner;

import language.LanguageChecker;

import strings.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import tracking.TrackingUrlBuilder;

import tasks.ParseCallback;

import html.HtmlScanner;

public class Speedex extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

	@Override
	public int getId() {
		return R.string.Speedex;
	}

	@Override
	public int getDescriptionId() {
		return R.color.providerSpeedexTextColor;
	}

	@Override
	public int getShortNameId() {
		return android.R.color.white;
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aItemUrl) {
		return TrackingUrlBuilder.build(aDelivery, aIndex, true, false, c_2.a("http://speedex.gr/pelates/isapohi", LanguageChecker.isLanguage("el") ? "" : "en", ".asp?voucher_code="));
	}

	@Override
	public void onResponse(final String aResponse, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aParseCallback) {
		// Whitespace that comes before closing a or font tags (the character class [afont] also
		// matches other tag names built from those letters) is removed.
		HtmlScanner scanner = new HtmlScanner(aResponse.replaceAll("[\\s]+</([afont]+)>", "</$1>"));
		scanner.seek("<table width=\"100%\">");
		// Events appear in two separate tables, so both are parsed. The reset is needed because
		// the second table may come before the end of the first scan.
		parseTable(scanner, aDelivery, aIndex);

		scanner.reset();

		scanner.seek("<table border=\"0\" width=\"100%\">");
		parseTable(scanner, aDelivery, aIndex);
	}

	public final void parseTable(final HtmlScanner scanner, final Delivery aDelivery, final int aIndex) {
		while (scanner.found) {
			// the first column is skipped
			scanner.extract("<font size=\"1\">", "</font>", "</table>");
			// The Greek markers πμ and μμ are mapped to AM and PM so that the "a" pattern can
			// parse them.
			String date = TextUtils.stripTags(scanner.extract("<font size=\"1\">", "</font>", "</table>")).replace("πμ", "AM").replace("μμ", "PM");
			final String status = TextUtils.stripTags(scanner.extract("<font size=\"1\">", "</font>", "</table>"));
			final String location = TextUtils.stripTags(scanner.extract("<font size=\"1\">", "</font>", "</table>"));

			// A date shorter than 12 characters, such as "14/03/2021", has "00:00" appended, which
			// gives the 24-hour form.
			if (StringUtils.length(date) < 12)
				date = StringJoiner.concat(date, " 00:00");
			final boolean isUnitedStates = TextUtils.containsAmPm(date, "AM", "PM");
			final boolean includeSeconds = StringUtils.countChar(date, ':') > 1;
			// Example: "14/03/2021 3:05:10 PM" yields the pattern "dd/MM/yyyy h:mm:ss a".
			final String datePattern = android.support.v4.media.a_2.a("dd/MM/yyyy ").append(isUnitedStates ? "h" : "H").append(":mm").append(includeSeconds ? ":ss" : "").append(isUnitedStates ? " a" : "").toString();
			final Date parsedDate = DateParser.parse(datePattern, date);
			addStatusParams(parsedDate, status, location, aDelivery.getId(), aIndex, false, true);

			scanner.seek("<tr", "</table>");
		}
	}

	@Override
	public String getCharset() {
		// The Greek page is read as UTF-8, while the English page uses windows-1253.
		return LanguageChecker.isLanguage("el") ? "UTF-8" : "windows-1253";
	}

	@Override
	public void onUrlDetected(final Delivery aDelivery, final String aUrl) {
		if (aUrl.contains("speedex.gr") && aUrl.contains("voucher_code=")) {
			String trackingId = buildParamString(aUrl, "voucher_code", false);
			aDelivery.set(Delivery.TRACKING_ID, trackingId);
		}
	}
}
