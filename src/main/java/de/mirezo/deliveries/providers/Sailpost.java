/*
 * Queries Sailpost by posting a form to its tracker page and reads the movements table in the
 * reply into statuses. getRequestBody builds the form body from the delivery, and getUrlDefault
 * returns a separate page address. onResponse collects every row into a list. Once the table has
 * been read, it hands the whole list to a single addStatuses call. supportsHistory returns false.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.ArrayList;
import java.util.Date;

import storage.StatusFactory;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Sailpost extends Provider {

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.Sailpost;
	}

	@Override
	public int getAltId() {
		return R.string.ShortSailpost;
	}

	@Override
	public int getTextColorId() {
		return android.R.color.black;
	}

	@Override
	public int getBackgroundColorId() {
		return R.color.providerSailpostBackgroundColor;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return "https://net.sailpost.it/tracker/default.asp";
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int position) {
		return "http://www.sailpost.it/?q=tracker";
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int position, final String language) {
		// The body starts with "txtNrTracer=". It ends with the fixed remaining fields, from
		// "&txtCodiceCli=0" through to an empty "txtNrLotto=". It is sent with HttpDefaults.FORM
		// as its media type.
		return RequestBody.create(TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("txtNrTracer="), "&txtCodiceCli=0&txtRif1=&txtRif2=&txtRif3=&sp=1&btnRicerca=Esegui+Ricerca&txtNrLotto="), HttpDefaults.FORM);
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

	@Override
	public boolean isAcs() {
		return true;
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> progressHandler) {
		// Adjacent tags written as "><t" get a newline between them, so each table tag starts on
		// its own line.
		final HtmlScanner s = new HtmlScanner(response.replace("><t", ">\n<t"));
		final ArrayList<Status> statuses = new ArrayList<>();

		s.skipTo("grdElencoMovimenti");
		while (s.hasMore) {
			// Each row yields a date from the dataStato div, followed by a location cell and a
			// description cell. Dates are parsed with "d/M/y", so single-digit days and months
			// parse as well.
			final String dateString = TextUtils.clean(s.findBetween("<div class=\"dataStato\">", "</div>", "</table>"));
			final String location = TextUtils.clean(s.findBetween("<td>", "</td>", "</table>"));
			final String description = TextUtils.clean(s.findBetween("<td>", "</td>", "</table>"));

			final Date date = DateParser.parse("d/M/y", dateString);
			statuses.add(StatusFactory.create(delivery.getId(), date, description, location, position));

			s.skipTo("<tr", "</table>");
		}

		addStatuses(statuses, true, false, true);
	}

}
