/*
 * Posts a form with the tracking number to the track script and reads the plain-text result after
 * "Status:", where entries are separated by dashes. Each entry is split on " : " into status, date
 * and an optional third part that is appended to the status in parentheses. The site root serves
 * as the default URL, and history is not supported.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import de.mirezo.deliveries.network.HttpDefaults;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.TextUtils;

import builders.TrackingUrlBuilder;

import okhttp3.RequestBody;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Kangaroo extends Provider
{
	public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

	@Override
	public int getId()
	{
		return R.string.Kangaroo;
	}

	@Override
	public int getAltId()
	{
		return R.string.ShortKangaroo;
	}

	@Override
	public int getStringId()
	{
		return R.string.DisplayKangaroo;
	}

	@Override
	public int getBackgroundColorId()
	{
		return R.color.providerKangarooBackgroundColor;
	}

	@Override
	public int getTextColorId()
	{
		return android.R.color.black;
	}

	@Override
	public String getUrlDefault(final Delivery aDelivery, final int aPosition)
	{
		return "http://track.kangaroo.com.my";
	}

	@Override
	public RequestBody getRequestBody(final Delivery aDelivery, final int aPosition, final String aHtml)
	{
		// The form body reads "CN_NO=" followed by the number and "&B1=Track".
		return RequestBody.create(TrackingUrlBuilder.build(aDelivery, aPosition, true, false, new StringBuilder("CN_NO="), "&B1=Track"), HttpDefaults.FORM);
	}

	@Override
	public String getUrl(final Delivery aDelivery, final int aPosition, final String aHtml)
	{
		return "http://track.kangaroo.com.my/cgi-bin/track.pl";
	}

	@Override
	public void onResponse(final String aHtml, final Delivery aDelivery, final int aPosition, final ParseCallback<?, ?, ?> aParseCallback)
	{
		final HtmlScanner scanner = new HtmlScanner(aHtml);
		scanner.skipTo("Status:");

		while(scanner.hasMore)
		{
			final String data = scanner.readUntil("-----");
			// An empty chunk marks the end of the entries and stops the loop.
			if(!StringUtils.isNotEmpty(data))
			{
				break;
			}

			final String[] dateAndStatus = data.split(" : ");
			// Entries with no " : " separator are skipped.
			if(dateAndStatus.length < 2)
			{
				continue;
			}

			String status = TextUtils.clean(dateAndStatus[0]);
			final String date = TextUtils.clean(dateAndStatus[1]);

			if(dateAndStatus.length > 2)
			{
				// Example: "A : B : C" gives status "A (C)", with B parsed as the date in the
				// "HH:mm Hrs - d month yyyy" shape.
				status = TextUtils.joinWrapped(status, TextUtils.clean(dateAndStatus[2]), " (", ")");
			}

			addStatusParams(DateParser.parse("HH:mm 'Hrs -' d MMMMM yyyy", date), status, null, aDelivery.getId(), aPosition, false, true);
		}
	}

	@Override
	public boolean supportsHistory()
	{
		return false;
	}
}
