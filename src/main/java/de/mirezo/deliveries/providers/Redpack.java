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

import oc.StatusFactory;

import rc.DateParser;
import rc.TextUtils;

import xd.HttpRequest;

import yc.ParseCallback;

import z1.HtmlScanner;

/**
 * Posts a form to the Redpack site and reads history blocks with Spanish dates.
 */
public class Redpack extends Provider
{

	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.Redpack;
	}

	@Override
	public int getShortNameId()
	{
		return android.R.color.white;
	}

	@Override
	public int getDescriptionId()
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
		return "https://www.redpack.com.mx/wp-admin/admin-post.php";
	}

	@Override
	public HttpRequest getRequestBody(final Delivery delivery, final int position, final String settings)
	{
		return HttpRequest.create(vc.DeliveryUrlBuilderWithSuffix.build(delivery, position, true, false, new StringBuilder("action=track_shipping&trackShipping=1&number_guide="), "&rastrear=Buscar"), HttpDefaults.FORM_MEDIA_TYPE);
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
		// dateString is kept across iterations, because a date heading applies to every time entry
		// that follows it.
		String dateString = null;
		String timeString;
		String location;
		String content;
		Date date;
		// A Spanish locale is needed to parse month names such as "marzo".
		Locale locale = new Locale("es");

		final ArrayList<Status> statuses = new ArrayList<>();

		scanner.skipToAny(new String[]{"\"historial-transporte", "cont-tabl-his"});

		while (scanner.found)
		{
			jsTypeString = scanner.readUntil("</div>");
			jsTypeString = pe.StringUtils.trim(jsTypeString);

			// An h6 block holds a date heading, an h5 block holds one event, and any other block
			// is skipped.
			if (pe.StringUtils.contains(jsTypeString, "<h6"))
			{
				dateString = TextUtils.stripTags(jsTypeString, true);
			}
			else if (pe.StringUtils.contains(jsTypeString, "<h5"))
			{
				timeString = pe.StringUtils.substringBefore(jsTypeString, "&nbsp;&nbsp;");
				timeString = TextUtils.stripTags(timeString, true);

				// An event is time, then location, then content, separated by double &nbsp; and a
				// "." between location and content.
				location = TextUtils.substringBetween(jsTypeString, "&nbsp;&nbsp;", "&nbsp;&nbsp;.&nbsp;&nbsp;", false);
				location = TextUtils.cleanHtml(location);

				content = pe.StringUtils.substringAfter(jsTypeString, "&nbsp;&nbsp;.&nbsp;&nbsp;");
				content = TextUtils.cleanHtml(content);

				// The event is parsed with the last date heading seen, for example "5 de marzo de
				// 2024 14:30". An event before any heading is parsed with "null" as its date.
				date = DateParser.parseWithLocale("d 'de' MMMMM 'de' yyyy H:m", dateString + " " + timeString, locale);

				// The arguments are passed in the order location, then content.
				statuses.add(StatusFactory.create(delivery.getId(), date, location, content, position));
			}
		}

		addStatuses(statuses, true, false, true);
	}
}
