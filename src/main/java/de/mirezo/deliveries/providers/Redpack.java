/*
 * Posts a tracking form to the Redpack site and scrapes the Spanish history section it returns
 * into status entries. Each date heading is followed by one or more event lines; onResponse keeps
 * the latest heading date and pairs it with the time of each event line after it. All statuses are
 * added in one batch at the end.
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
import java.util.Locale;

import storage.StatusFactory;

import helpers.DateParser;
import helpers.TextUtils;

import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

import builders.TrackingUrlBuilder;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Redpack extends Provider
{

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.Redpack;
	}

	@Override
	public int getBackgroundColorId()
	{
		return android.R.color.white;
	}

	@Override
	public int getTextColorId()
	{
		return R.color.providerRedpackTextColor;
	}

	@Override
	public boolean supportsHistory()
	{
		return false;
	}

	@Override
	public String getUrl(final Delivery delivery, final int position, final String settings)
	{
		// The URL is fixed for every delivery; the tracking number goes in the form body from
		// getRequestBody.
		return "https://www.redpack.com.mx/wp-admin/admin-post.php";
	}

	@Override
	public RequestBody getRequestBody(final Delivery delivery, final int position, final String settings)
	{
		return RequestBody.create(TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("action=track_shipping&trackShipping=1&number_guide="), "&rastrear=Buscar"), HttpDefaults.FORM);
	}

	@Override
	public String getUrlDefault(final Delivery delivery, final int position)
	{
		return "https://www.redpack.com.mx/rastreo-de-envios/";
	}

	@Override
	public void onResponse(final String html, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback)
	{
		final HtmlScanner scanner = new HtmlScanner(html);
		String jsTypeString;
		String dateString = null;
		String timeString;
		String location;
		String content;
		Date date;
		// Month names in the history are Spanish, so the date parser needs a Spanish locale.
		Locale locale = new Locale("es");

		final ArrayList<Status> statuses = new ArrayList<>();

		// Parsing starts only after both history markers have been passed, in this order.
		scanner.skipToAll(new String[]{"\"historial-transporte", "cont-tabl-his"});

		while (scanner.hasMore)
		{
			// Every chunk up to "</div>" is read and sorted: an h6 chunk is a date heading, an h5
			// chunk is an event, and any other chunk is skipped.
			jsTypeString = scanner.readUntil("</div>");
			jsTypeString = StringUtils.trim(jsTypeString);

			if (StringUtils.contains(jsTypeString, "<h6"))
			{
				// The heading date is kept across loop passes and applies to every event that
				// follows until the next h6.
				dateString = TextUtils.stripHtml(jsTypeString, true);
			}
			else if (StringUtils.contains(jsTypeString, "<h5"))
			{
				// The time is everything before the first double non-breaking space.
				timeString = StringUtils.substringBefore(jsTypeString, "&nbsp;&nbsp;");
				timeString = TextUtils.stripHtml(timeString, true);

				// An event is time, then location, then content, separated by double &nbsp; and a
				// "." between location and content.
				location = TextUtils.between(jsTypeString, "&nbsp;&nbsp;", "&nbsp;&nbsp;.&nbsp;&nbsp;", false);
				location = TextUtils.clean(location);

				content = StringUtils.substringAfter(jsTypeString, "&nbsp;&nbsp;.&nbsp;&nbsp;");
				content = TextUtils.clean(content);

				// The pattern expects a day, "de", a full Spanish month name, "de" and a year,
				// then the event time, with single-digit hours and minutes accepted.
				date = DateParser.parse("d 'de' MMMMM 'de' yyyy H:m", dateString + " " + timeString, locale);

				// The arguments are passed in the order content, then location.
				statuses.add(StatusFactory.create(delivery.getId(), date, content, location, position));
			}
		}

		// Statuses are added in one call after the whole history has been read.
		addStatuses(statuses, true, false, true);
	}
}
