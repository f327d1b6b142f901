/*
 * Builds the Redyser search URL for a delivery and turns the returned HTML into status entries.
 * getUrl adds the delivery's postal code to the query when there is one. onResponse first reshapes
 * the page text so that table tags start new lines. It then walks the tracking table row by row,
 * reading three cells from each row.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Redyser extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.Redyser;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerRedyserTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.black;
	}

	@Override
	public String getCharset() {
		return "ISO-8859-1";
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		final String postCode = TrackingNumbers.getPostCode(delivery, position, true, false);
		// The postal code goes in twice, under two parameter names, and only when it is non-empty.
		// For example, 28001 gives "&postal_postal=28001&postal_poblacion=&postal=28001", while
		// null or "" adds nothing.
		return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("http://www.redyser.com/index.php?ap=portal&m=seguimiento&a=busqueda&red=0&pais=ES")
				.append(StringUtils.isEmpty(postCode) ? "" : "&postal_postal=" + postCode + "&postal_poblacion=&postal=" + postCode)
				.append("&expedicion="));
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> progressHandler) {
		// Line breaks, together with the spaces or tabs around them, collapse to a single space;
		// for example, "a \r\n  b" becomes "a b". Then every "<t" tag and every "</table>" is
		// moved onto its own line.
		final HtmlScanner s = new HtmlScanner(response.replaceAll("[ \\t]*[\\r\\n]+[ \\t]*", " ").replace("<t", "\n<t").replace("</table>", "\n</table>"));
		s.skipToAll(new String[]{ "<div id=\"tracking_div\">", "<tr" });
		while (s.hasMore) {
			// Cells are read in a fixed order: date, location, description. "</table>" bounds each
			// search, so the loop stops at the end of the table.
			final String dateString = s.findBetween("<td>", "</td>", "</table>");
			final String location = TextUtils.clean(s.findBetween("<td>", "</td>", "</table>"));
			final String description = TextUtils.clean(s.findBetween("<td>", "</td>", "</table>"));
			addStatusParams(DateParser.parse("yyyy-MM-dd HH:mm:ss", dateString), description, location, delivery.getId(), position, false, true);
			s.skipTo("<tr", "</table>");
		}
	}

	@Override
	public boolean isCanpar() {
		return true;
	}

}
