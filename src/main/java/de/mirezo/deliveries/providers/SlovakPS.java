/*
 * Queries the Slovak parcel service by posting the tracking number, split into three form fields,
 * and reads the result table. getRequestBody picks the page language from the device locale.
 * onResponse reads five text cells per row and adds each status as soon as it is read.
 * getUrlDefault gives the site root, while queries go to result.php.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import helpers.TextUtils;

import builders.DateStringBuilder;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class SlovakPS extends Provider {
	
	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();
	
	@Override
	public int getStringId() {
		return R.string.DisplaySlovakPS;
	}
	
	@Override
	public int getId() {
		return R.string.SlovakPS;
	}
	
	@Override
	public int getAltId() {
		return R.string.ShortSlovakPS;
	}
	
	@Override
	public int getTextColorId() {
		return R.color.providerSlovakPSTextColor;
	}
	
	@Override
	public int getBackgroundColorId() {
		return R.color.providerSlovakPSBackgroundColor;
	}
	
	@Override
	public String getUrl(final Delivery aDelivery, final int aIndex, final String aItemUrl) {
		return "http://t-t.sps-sro.sk/result.php";
	}
	
	@Override
	public void onResponse(final String aResponse, final Delivery aDelivery, final int aIndex, final ParseCallback<?, ?, ?> aParseCallback) {
		HtmlScanner scanner = new HtmlScanner(aResponse);
		scanner.skipTo("<table border=1 width=550>");
		String date, time, location, status, info;
		while (scanner.hasMore) {
			// Every row has five consecutive text cells in a fixed order: date, time, status,
			// location and info.
			date = scanner.findBetween("<td class=text>", "</td>", "</table>");
			time = scanner.findBetween("<td class=text>", "</td>", "</table>");
			status = TextUtils.clean(scanner.findBetween("<td class=text>", "</td>", "</table>"));
			location = TextUtils.clean(scanner.findBetween("<td class=text>", "</td>", "</table>"));
			info = TextUtils.clean(scanner.findBetween("<td class=text>", "</td>", "</table>"));

			// Date and time are joined with a space for the pattern. Info is added in parentheses
			// after the status, giving "status (info)".
			addStatusParams(DateStringBuilder.build(date, " ", time, "dd.MM.yyyy HH:mm:ss"), TextUtils.joinWrapped(status, info, " (", ")"), location, aDelivery.getId(), aIndex, false, true);
			scanner.skipTo("<tr", "</table>");
		}
	}
	
	@Override
	public RequestBody getRequestBody(final Delivery aDelivery, final int aIndex, final String aItemUrl) {
		final String language;
		// Device language sk maps to SK and de maps to D, and every other language falls back to
		// E.
		switch (Locale.getDefault().getLanguage()) {
			case "sk":
				language = "SK";
				break;
			case "de":
				language = "D";
				break;
			default:
				language = "E";
				break;
		}
		
		final String prefix;
		final String number;
		final String suffix;
		final String trackingId = aDelivery.getTrackingId();
		
		// An id with exactly two hyphens is split on them, so "ABC-123-4567" gives ABC, 123 and
		// 4567.
		if (StringUtils.countMatches(trackingId, "-") == 2) {
			final String[] split = trackingId.split("-");
			prefix  = split[0];
			number = split[1];
			suffix = split[2];
		}
		else {
			// Otherwise all hyphens are removed and the id is cut after 3 and 6 characters, so
			// "ABC1234567" gives ABC, 123 and 4567. Shorter ids leave the later parts empty
			// instead of throwing.
			final String baseId = trackingId.replace("-", "");
			prefix = StringUtils.left(baseId, 3);
			number = StringUtils.substring(baseId, 3, 6);
			suffix = StringUtils.substring(baseId, 6);
		}
		
		return RequestBody.create(new StringBuilder().append("cmd=SDG_SEARCH&sprache=").append(language).append("&sdg_landnr=").append(prefix).append("&sdg_mandnr=").append(number).append("&sdg_lfdnr=").append(suffix).append("&x=20&y=14").toString(), HttpDefaults.FORM);
	}
	
	@Override
	public boolean supportsHistory() {
		return false;
	}
	
	@Override
	public String getUrlDefault(final Delivery aDelivery, final int aIndex) {
		return "http://t-t.sps-sro.sk";
	}
}
