/*
 * Looks up a shipment by building a GET link from an agency code and a delivery-note number, then
 * reads the status rows from the HTML reply. getUrl splits the stored tracking number into those
 * two parts and onUrlDetected joins them back with a slash, so a number taken from a link produces
 * the same query again.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;
import java.util.Locale;

import storage.TrackingNumbers;

import helpers.TextUtils;

import builders.DateStringBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

import org.apache.commons.lang3.StringUtils;

public class Nacex extends Provider {
	
	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();
	
	@Override
	public int getId() {
		return R.string.Nacex;
	}
	
	@Override
	public int getTextColorId() {
		return R.color.providerNacexTextColor;
	}
	
	@Override
	public int getBackgroundColorId() {
		return R.color.providerNacexBackgroundColor;
	}
	
	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		final String lang = Locale.getDefault().getLanguage();
		// The page language is the device language when it is one of the five listed, otherwise
		// English; Italian, for example, becomes 'en'.
		final String l = StringUtils.equalsAny(lang, "ca", "de", "es", "fr", "pt") ? lang : "en";
		String one = "";
		String two = "";
		final String tn = TrackingNumbers.getTrackingId(delivery, position, false, false);
		// A missing tracking number leaves both query values empty instead of failing.
		if (tn != null) {
			// tracking number is "<agency>/<number>", "<agency> <number>" or the agency as first four characters
			final String[] parts;
			if (tn.contains("/")) {
				parts = tn.split("/");
			} else if (tn.contains(" ")) {
				parts = tn.split(" ");
			} else {
				// With no separator, '01234567' splits into agency '0123' and number '4567'; a
				// number of four characters or fewer leaves the second part empty.
				parts = new String[]{StringUtils.left(tn, 4), StringUtils.substring(tn, 4)};
			}
			one = StringUtils.strip(parts[0]);
			if (parts.length > 1) {
				two = StringUtils.strip(parts[1]);
			}
		}
		return "https://www.nacex.es/seguimientoDetalle.do?agencia_origen=" + one + "&numero_albaran=" + two + "&internacional=0&idioma=" + l;
	}
	
	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		final HtmlScanner scan = new HtmlScanner(response);
		scan.skipTo("estados_envio\"");
		scan.skipTo("<tbody", "</table>");
		while (scan.hasMore) {
			// Each row gives date, time and description cells in that order; date and time are
			// joined with a space for the 'dd/MM/yyyy HH:mm' pattern.
			final String date = TextUtils.clean(scan.findBetween("\">", "</td>", "</table>"));
			final String time = TextUtils.clean(scan.findBetween("\">", "</td>", "</table>"));
			final String info = TextUtils.clean(scan.findBetween("\">", "</td>", "</table>"));
			final Date dt = DateStringBuilder.build(date, " ", time, "dd/MM/yyyy HH:mm");
			addStatusParams(dt, info, null, delivery.getId(), position, false, true);
			scan.skipTo("<tr", "</table>");
		}
	}
	
	@Override
	public void onUrlDetected(final Delivery delivery, final String url) {
		if (url.contains("nacex.es") && url.contains("agencia_origen") && url.contains("numero_albaran")) {
			final StringBuilder sb = new StringBuilder();
			sb.append(extractUrlParam(url, "agencia_origen", false));
			sb.append("/");
			sb.append(extractUrlParam(url, "numero_albaran", false));
			delivery.set(Delivery.TRACKING_ID, sb.toString());
		}
	}
	
}
