/*
 * Queries Serpost's tracking form, which needs hidden ASP.NET form fields from the page before a
 * tracking number can be posted. fetchBody reads those fields once into the static
 * viewStateParams, which all instances share, and then posts the tracking number along with them.
 * onResponse reads one description cell from each grid row.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import java.util.Date;
import java.util.HashMap;

import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

import parsing.HtmlScanner;

import org.apache.commons.lang3.StringUtils;

public class Serpost extends Provider {

	// Form state fetched once from the page and reused for later requests
	public static String viewStateParams;

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId() {
		return R.string.Serpost;
	}

	@Override
	public int getTextColorId() {
		return R.color.providerSerpostTextColor;
	}

	@Override
	public int getBackgroundColorId() {
		return android.R.color.white;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String language) {
		return "http://clientes.serpost.com.pe/prj_tracking/traceA.aspx";
	}

	@Override
	public String fetchBody(final String url, final RequestBody httpRequest, final String cookie, final String oldLocation, final boolean acceptHeader, final HashMap<String, String> customHeaders,
			final CookieJar requestContext, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> progressHandler) {
		// Only when no form state is stored yet is the page fetched first, using the caller's
		// request, to read the two hidden fields.
		if (StringUtils.isEmpty(viewStateParams)) {
			final String response = super.fetchBody(url, httpRequest, cookie, oldLocation, acceptHeader, customHeaders, requestContext, delivery, position, progressHandler);
			final String viewState = StringUtils.substringBetween(response, "id=\"__VIEWSTATE\" value=\"", "\"");
			final String eventValidation = StringUtils.substringBetween(response, "id=\"__EVENTVALIDATION\" value=\"", "\"");

			// If either field is missing, an empty string is returned, nothing is posted and
			// nothing is stored, so the next call tries again.
			if (StringUtils.isAnyEmpty(viewState, eventValidation)) {
				return "";
			} else {
				// Both values are URL-encoded before they go into the stored form string.
				viewStateParams = String.format("__VIEWSTATE=%s&__EVENTVALIDATION=%s", TextUtils.encode(viewState), TextUtils.encode(eventValidation));
			}
		}

		final String newUrl = url;
		// The caller's request body is replaced. The new body is the stored form state, then
		// "&txtNro=" completed by TrackingUrlBuilder, ending with "&btnEnviar=Enviar".
		final RequestBody newHttpRequest = RequestBody.create(TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder().append(viewStateParams).append("&txtNro="), "&btnEnviar=Enviar"), HttpDefaults.FORM);

		return super.fetchBody(newUrl, newHttpRequest, cookie, oldLocation, acceptHeader, customHeaders, requestContext, delivery, position, progressHandler);
	}

	@Override
	public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> progressHandler) {
		final HtmlScanner s = new HtmlScanner(response);
		s.skipTo("gvSeguimientoEnvio");
		while (s.hasMore) {
			final String description = TextUtils.clean(s.findBetween("<td align=\"left\">", "</td>", "</table>"));
			final String location = null;
			// The rows carry no date, so each status is stamped with the current time.
			addStatusParams(new Date(), description, location, delivery.getId(), position, false, false);
			s.skipTo("<tr");
		}
	}

	@Override
	public boolean supportsHistory() {
		return false;
	}

}
