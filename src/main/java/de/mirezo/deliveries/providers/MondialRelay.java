/*
 * Queries a relay-parcel network's JSON tracking endpoint with a form POST and parses the HTML
 * embedded in the reply into statuses. The device locale picks one of four regional sites, and
 * that choice drives the display link in getUrlDefault, the endpoint in getUrl and the date
 * pattern in onResponse, so the three must change together. Both the link and the form body need
 * the tracking number and the postcode stored for the delivery.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.Date;
import java.util.Locale;

import storage.TrackingNumbers;

import org.json.JSONException;
import org.json.JSONObject;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

import org.apache.commons.lang3.StringUtils;

public class MondialRelay extends Provider {
	
	public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();
	
	@Override
	public int getId() {
		return R.string.MondialRelay;
	}
	
	@Override
	public int getAltId() {
		return R.string.ShortMondialRelay;
	}
	
	@Override
	public int getTextColorId() {
		return android.R.color.white;
	}
	
	@Override
	public int getBackgroundColorId() {
		return R.color.providerMondialRelayBackgroundColor;
	}
	
	@Override
	public boolean isAsm() {
		return true;
	}
	
	@Override
	public String getUrlDefault(final Delivery delivery, final int position) {
		final StringBuilder sb = new StringBuilder();
		sb.append("https://www.");
		// Spanish gets the Spanish site and Dutch the Belgian Dutch pages; any other language gets
		// the Belgian French pages when the country is BE, otherwise the French site.
		switch (Locale.getDefault().getLanguage()) {
			case "es":
				sb.append("puntopack.es/seguir-mi-envio/");
				break;
			case "nl":
				sb.append("mondialrelay.be/nl-be/mijn-mondial-relay-pakje-opvolgen/");
				break;
			default:
				if ("BE".equals(Locale.getDefault().getCountry()))
					sb.append("mondialrelay.be/fr-be/suivi-de-colis/");
				else
					sb.append("mondialrelay.fr/suivi-de-colis/");
				break;
		}
		sb.append("?NumeroExpedition=");
		sb.append(TrackingNumbers.getTrackingId(delivery, position, true, false));
		sb.append("&CodePostal=");
		sb.append(TrackingNumbers.getPostCode(delivery, position, true, false));
		return sb.toString();
	}
	
	@Override
	public String getUrl(Delivery delivery, int position, String language) {
		switch (Locale.getDefault().getLanguage()) {
			case "es":
				return "https://www.puntopack.es/_mvc/es-ES/SuiviExpedition/RechercherJson";
			case "nl":
				return "https://www.mondialrelay.be/_mvc/nl-BE/SuiviExpedition/RechercherJson";
			default:
				if ("BE".equals(Locale.getDefault().getCountry()))
					return "https://www.mondialrelay.be/_mvc/fr-BE/SuiviExpedition/RechercherJson";
				else
					return "https://www.mondialrelay.fr/_mvc/fr-FR/SuiviExpedition/RechercherJson";
		}
	}
	
	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int position, final String language) {
		// Only the shipment number and postcode vary per delivery; the other fields are sent with
		// the constant values shown.
		final StringBuilder sb = new StringBuilder();
		sb.append("__RequestVerificationToken=");
		sb.append("&IdChampDeRetour=suivie_mon_colis");
		sb.append("&CodeMarque=");
		sb.append("&NumeroExpedition=");
		sb.append(TrackingNumbers.getTrackingId(delivery, position, true, false));
		sb.append("&CodePostal=");
		sb.append(TrackingNumbers.getPostCode(delivery, position, true, false));
		return RequestBody.create(sb.toString(), HttpDefaults.FORM);
	}
	
	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
		final String dateFormat;
		// Follows the same locale choice as getUrl: only a locale outside Dutch and Spanish with
		// country BE gets dashes, so French in Belgium uses 'd-M-y H:m' while French in France
		// uses 'd/M/y H:m'.
		if (StringUtils.equalsAny(Locale.getDefault().getLanguage(), "nl", "es")) {
			dateFormat = "d/M/y H:m";
		} else {
			if ("BE".equals(Locale.getDefault().getCountry())) {
				dateFormat = "d-M-y H:m";
			} else {
				dateFormat = "d/M/y H:m";
			}
		}
		try {
			final JSONObject json = new JSONObject(response);
			// A false Success flag adds no statuses; malformed JSON or a missing key lands in the
			// catch below, which only logs.
			if (!json.getBoolean("Success")) {
				return;
			}
			final HtmlScanner scan = new HtmlScanner(json.getString("Message"));
			scan.skipTo("details_suivie");
			int i = 1;
			while (true) {
				// after each reset, advance to the i-th date block
				String date = "";
				for (int j = 0; j < i; j++) {
					date = scan.readAfter("<div class=\"date\">");
				}
				// Ends the whole parse once there is no i-th date block; a blank date only skips
				// that block.
				if (!scan.hasMore) {
					break;
				}
				date = TextUtils.clean(date);
				if (StringUtils.isBlank(date)) {
					i++;
					scan.reset();
					continue;
				}
				// Reads every time and description pair under the current date, each lookup
				// bounded by the next date marker.
				while (scan.hasMore) {
					final String time = scan.findBetween("<p class=\"horaire\">", "</p>", "<div class=\"date\">");
					String info = scan.readAfter("<p class=\"descr\">", "<div class=\"date\">");
					// A description that opens a strong tag without closing it continues over the
					// following paragraphs, appended with spaces until the closing tag shows up.
					if (info.contains("<strong>")) {
						while (scan.hasMore && !info.contains("</strong>")) {
							info += " " + scan.readAfter("<p>", "<div class=\"date\">");
						}
					}
					// The block date and the entry's own time are joined by one space, so a
					// 'd/M/y' date and an 'H:m' time fit the chosen pattern.
					final Date dt = DateParser.parse(dateFormat, date + " " + time);
					addStatusParams(dt, TextUtils.clean(info), null, delivery.getId(), position, false, true);
				}
				i++;
				scan.reset();
			}
		} catch (final JSONException e) {
			Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
		}
	}
	
}
