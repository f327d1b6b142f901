/*
 * Scrapes an ISO-8859-1 HTML tracking page for status rows and for the transport partner that
 * carries the parcel. Rows of the tnt table become statuses. Bold blue lines name the partner and
 * its own parcel number. When the partner is one of three recognised carriers and a number is
 * present, a separate delivery for that carrier is saved, unless one with that number already
 * exists. The raw partner lines are finally added as one summary status.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Date;
import java.util.Locale;

import storage.DeliveryStore;
import storage.StatusFactory;
import storage.TrackingNumbers;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import settings.Prefs;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class LogoiX extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.LogoiX;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerLogoiXBackgroundColor;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.black;
	}

	@Override
	public String getCharset() {
		// Partner names such as "Österreichische Post" contain non-ASCII characters, so the prefix
		// checks in onResponse depend on this charset.
		return "ISO-8859-1";
	}

	@Override
	public String getUrl(final Delivery pDelivery, final int pProviderSequence, final String pLocale) {
		// The tracking id is the whole query string with no parameter name; onUrlDetected accepts
		// this form through its "tnt.pl?" branch.
		return String.format("http://www.logoix.com/cgi-bin/tnt.pl?%s", TrackingNumbers.getTrackingId(pDelivery, pProviderSequence, true, false));
	}

	@Override
	public void onResponse(final String pResponse, final Delivery pDelivery, final int pProviderSequence, final ParseCallback<?, ?, ?> pCallback) {

		final HtmlScanner scanner = new HtmlScanner(pResponse);
		scanner.skipTo(".tnttable");
		while (scanner.hasMore) {
			// Dates look like "dd.MM.yyyy&nbsp;HH:mm" and may be wrapped in nobr tags, which are
			// removed before parsing.
			final Date dateOfStatus = DateParser.parse("dd.MM.yyyy'&nbsp;'HH:mm", scanner.findBetween("<td>", "</td>", "</table>").replaceAll("<[/]?nobr>", ""), Locale.GERMANY);
			// The description is the text from the next ">" up to the cell end, i.e. the cell
			// after the date.
			final String statusDescription = scanner.findBetween(">", "</td>", "</table>");
			addStatusParams(dateOfStatus, statusDescription, null, pDelivery.getId(), pProviderSequence, false, true);
			scanner.skipTo("<tr", "</table>");
		}
		scanner.reset(); // tnttable

		// Transport partner and its own tracking number
		scanner.skipTo("<b style='color:blue;'>");
		// Collects the recognised partner and parcel-number lines, each followed by a space, for
		// the summary status added at the end.
		final StringBuilder extraDetails = new StringBuilder();
		String providerTrackingNumber = "";
		Provider providerToCreate = null;
		while (scanner.hasMore) {
			String extra = TextUtils.clean(scanner.nextLine("</b>"));
			if (extra.startsWith("LogoiX Transportpartner: ")) {
				extraDetails.append(extra);
				extraDetails.append(" ");
				extra = StringUtils.substringAfter(extra, ": ");
				int providerId = -1;
				// Partner names are matched by prefix; any other non-empty name clears
				// providerToCreate and is logged, and a later partner line replaces an earlier
				// one.
				if (extra.startsWith("Österreichische Post")) {
					providerId = R.string.PostAT;
				} else if (extra.startsWith("DHL Deutschland")) {
					providerId = R.string.DHL;
				} else if (extra.startsWith("GLS")) {
					providerId = R.string.GLS;
				}
				if (providerId != -1) {
					providerToCreate = Provider.forId(providerId);
				} else {
					providerToCreate = null;
					if (StringUtils.isNotEmpty(extra)) {
						Logger.get(Deliveries.getContext()).error("LogoiX IvalidProviderString: " + extra);
					}
				}
			} else if (extra.startsWith("Lieferanten-Paketnummer: ")) {
				extraDetails.append(extra);
				extraDetails.append(" ");
				// Keeps the text after ": " without padding, e.g. "Lieferanten-Paketnummer: 12345
				// " gives "12345".
				providerTrackingNumber = StringUtils.substringAfter(extra, ": ").trim();
			} else if (StringUtils.isNotEmpty(extra)) {
				Logger.get(Deliveries.getContext()).error("LogoiX InvalidTrackingString: " + extra);
			}
		}

		if (providerToCreate != null && StringUtils.isNotEmpty(providerTrackingNumber)) {
			// Because of &&, save only runs when no delivery with this id, partner number and
			// provider name exists, so repeated refreshes do not save the partner number twice; a
			// unique id is passed only for ASM providers.
			if (DeliveryStore.findByTrackingId(pDelivery.getId(), providerTrackingNumber, providerToCreate.getName()) == null && DeliveryStore.save(DeliveryStore.build(pDelivery.getId(), -2, null, providerTrackingNumber, null, null, providerToCreate.isAsm() ? Prefs.getUniqueId() : null, null, providerToCreate.getName(), null), false)) {
				// Runs only when the save reports success.
				TrackingNumbers.update(pDelivery, true, false, null, null);
			}
		}
		// The summary is dated with the value StatusFactory.lastDate returns for this delivery,
		// not with a timestamp from the page.
		addStatusParams(StatusFactory.lastDate(pDelivery.getId(), pProviderSequence, false, false), extraDetails.toString().trim(), null, pDelivery.getId(), pProviderSequence, false, false);
	}

	@Override
	public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
		if (pUrl.contains("logoix.com")) {
			// A "q=" parameter wins over the bare query forms after tnt.pl? or tnt.rd?.
			if (pUrl.contains("q=")) {
				pDelivery.set(Delivery.TRACKING_ID, extractUrlParam(pUrl, "q", false));
			} else if (pUrl.contains("tnt.pl?")) {
				pDelivery.set(Delivery.TRACKING_ID, extractUrlParam(pUrl, "tnt.pl?", false));
			} else if (pUrl.contains("tnt.rd?")) {
				pDelivery.set(Delivery.TRACKING_ID, extractUrlParam(pUrl, "tnt.rd?", false));
			}
		}
	}
}
