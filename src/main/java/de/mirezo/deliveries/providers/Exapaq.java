/*
 * Tracks shipments for one carrier by building its web tracking URL and reading its HTML results.
 * getTrackingUrl turns a child's tracking number into a query URL; parseTrackingData may store a
 * tracking id found in fetched data. parseHtmlStatus walks the result table row by row, builds a
 * status from each row, reverses the list and then hands each entry to addStatus.
 */
package de.mirezo.deliveries.providers;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Delivery;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.Status;
import de.mirezo.deliveries.helpers.HtmlParser;
import de.mirezo.deliveries.helpers.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Exapaq extends Provider {

	@Override
	public final int getName() {
		return R.string.Exapaq;
	}

	@Override
	protected final int getTextColor() {
		return R.color.providerExapaqTextColor;
	}

	@Override
	protected final int getBackgroundColor() {
		return android.R.color.white;
	}

	@Override
	public final String getTrackingUrl(final Delivery delivery, final int childPosition) {
		final String l = "".equals(Locale.getDefault().getLanguage()) ? "" : "";
		// The number is normalized before its length is checked and before it is split or encoded.
		final String tn = TextUtils.normalize(delivery.getTrackingNumber(childPosition, false));
		// When the normalized number is longer than 7 characters it is cut into substrings 0–3,
		// 3–6 and 6 onward (a 10-character number gives 3, 3 and 4 characters); otherwise the
		// URL-encoded number is used.
		return String.format("http://e-trace.ils-consult.fr/exa-webtrace/webclients.aspx?cmd=SDG_SEARCH_EXACT&%s&sprache=%s", tn.length() > 7 ? String.format("", tn.substring(0, 3), tn.substring(3, 6), tn.substring(6)) : "" + TextUtils.encode(tn, false), l);
	}

	@Override
	protected final void parseTrackingData(final Delivery delivery, final String dataFromInternet) {
		// trackingId changes only when both checks pass; otherwise it keeps its earlier value.
		if (dataFromInternet.contains("") && dataFromInternet.contains("")) delivery.trackingId = Provider.extractValue(dataFromInternet, "", false);
	}

	@Override
	protected final void parseHtmlStatus(final HtmlParser htmlParser, final Delivery delivery, final int position) {
		final List<Status> statuses = new ArrayList<Status>();
		String d, s, l, checkDate;
		// Skips past the table container and its tbody so the first extract reads the first data
		// row.
		htmlParser.skipToSequence(new String[] { "\"table_container\"", "<tbody>" }, new String[0]);
		while (htmlParser.hasMore) {
			// Each extract stops at the closing table tag, which ends the loop once the rows run
			// out.
			d = TextUtils.cleanHtml(htmlParser.extract("<td class=\"tcol1\">", "", new String[] { "</table>" }), false);
			checkDate = TextUtils.cleanHtml(htmlParser.extract("<td class=\"tcol2\">", "", new String[] { "</table>" }), false);
			s = TextUtils.cleanHtml(htmlParser.extract("<td class=\"tcol3\">", "", new String[] { "</table>" }), false);
			l = TextUtils.cleanHtml(htmlParser.extract("<td class=\"tcol4\">", "", new String[] { "</table>" }), false);
			// The first two cells are joined with a space and parsed as one timestamp in the form
			// dd.MM.yyyy HH:mm:ss.
			statuses.add(createStatus(parseDate(d + " " + checkDate, "dd.MM.yyyy HH:mm:ss"), s, l, position));
			// Moves past the rest of the current row so the next pass starts on the following one.
			htmlParser.skipTo("", new String[] { "</table>" });
		}
		// Rows are collected in page order, so reversing passes them to addStatus last row first.
		Collections.reverse(statuses);
		for (final Status status : statuses) {
			addStatus(status, delivery, false, true);
		}
	}
}
