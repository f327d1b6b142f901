/*
 * Gets tracking results from a server-rendered form in two requests and parses the result table
 * into statuses. fetchBody first loads the form and turns its hidden inputs into a query string.
 * It keeps that string in the inherited responseBody, with its time in responseTime, so later
 * calls can skip this step while isCacheValid holds. It then posts that string together with the
 * tracking-number fields. onResponse walks the rows of the result grid and adds one status per
 * row.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.Date;
import java.util.HashMap;

import language.LanguageChecker;

import storage.TrackingNumbers;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import org.apache.commons.lang3.StringUtils;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class PostRS extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getStringId()
	{
		return R.string.DisplayPostRS;
	}

	@Override
	public int getId()
	{
		return R.string.PostRS;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerPostRsTextColor;
	}

	@Override
	public boolean supportsHistory()
	{
		return false;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerPostRsBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pIndex, final String pAlternateUrl)
	{
		return "https://www.posta.rs/" + (LanguageChecker.isLanguage("sr") ? "lat" : "eng") + "/alati/pracenje-posiljke.aspx";
	}

	@Override
	public String fetchBody(final String pUrl, final RequestBody pHttpRequest, final String pBody, final String pContentType, final boolean pAcceptCookies, final HashMap<String, String> pHeaders, final CookieJar pRequestContext, final Delivery pDelivery, final int pIndex, final ParseCallback<?, ?, ?> pParseCallback)
	{
		// The hidden-field query is reused while the cache is valid; otherwise the page is loaded
		// again to get fresh values.
		if (!isCacheValid()) {
			final String lResponse = super.fetchBody(pUrl, pHttpRequest, pBody, pContentType, pAcceptCookies, pHeaders, pRequestContext, pDelivery, pIndex, pParseCallback);
			// An empty page, or a form without hidden inputs, ends the fetch with an empty body
			// instead of posting incomplete form data.
			if (StringUtils.isEmpty(lResponse)) {
				return "";
			}
			final HtmlScanner pScanner = new HtmlScanner(lResponse);
			final String lFormBody = buildSingleLineFormQuery(pScanner, "<form", "<input type=\"hidden\"", ">");
			if (StringUtils.isEmpty(lFormBody)) {
				return "";
			}
			responseBody = lFormBody;
			responseTime = System.currentTimeMillis();
		}
		// The leading & joins these tracking fields onto the cached hidden-field query.
		final String lPostBody = "&ctl00$ctl00$cphMain$cphAlati$pracenjeposiljkeusercontrol$txtPosiljka=" + TrackingNumbers.getTrackingId(pDelivery, pIndex, true, false)
				+ "&ctl00$ctl00$cphMain$cphAlati$pracenjeposiljkeusercontrol$" + "btnPosiljka=Track";
		return super.fetchBody(pUrl, RequestBody.create(responseBody + lPostBody, HttpDefaults.FORM), pBody,
				pContentType, pAcceptCookies, pHeaders, pRequestContext, pDelivery, pIndex, pParseCallback);
	}

	@Override
	public void onResponse(final String pResponse, final Delivery pDelivery, final int pIndex, final ParseCallback<?, ?, ?> pParseCallback)
	{
		// Whitespace before every tag that starts with <t is replaced by a newline, so each such
		// tag begins a fresh line for the scanner.
		final HtmlScanner pScanner = new HtmlScanner(pResponse.replaceAll("[\\s]*<t", "\n<t"));
		pScanner.skipTo("gvRezultat");
		// Skips the grid's header row. Every search stops at </form>, so a missing table ends the
		// loop instead of reading past the form.
		pScanner.skipTo("</tr", "</form>");
		Date pEventDate;
		String pStateMain, pDestination, pStateNote, pStatusState;
		while (pScanner.hasMore) {
			// Each row holds four cells in this order: date and time, main state, destination,
			// note.
			final String pDate = pScanner.findBetween("<td>", "</td>", "</form>"); //Date + Time
			pStateMain = TextUtils.clean(pScanner.findBetween("<td>", "</td>", "</form>"));
			pDestination = TextUtils.clean(pScanner.findBetween("<td>", "</td>", "</form>"));
			pStateNote = TextUtils.clean(pScanner.findBetween("<td>", "</td>", "</form>"));
			// The pattern d.M.y H:m accepts values such as "5.3.2021 14:07".
			pEventDate = DateParser.parse("d.M.y H:m", pDate);
			pStatusState = TextUtils.joinWrapped(pDestination, pStateNote, " (", ")");
			// A dash is used when neither destination nor note is present, so the status text is
			// never empty.
			if (StringUtils.isEmpty(pStatusState)) {
				pStatusState = "-";
			}
			addStatusParams(pEventDate, pStateMain, pStatusState, pDelivery.getId(), pIndex, false, true);
			pScanner.skipTo("<tr", "</form>");
		}
	}
}
