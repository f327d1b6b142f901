/*
 * Scrapes a tracking page reached by a form POST. getUrl picks the Lithuanian or English page by
 * app language, and getRequestBody sends the barcode. onResponse reads each table row as date,
 * status and location. supportsHistory returns false for this provider.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;

import language.LanguageChecker;

import tasks.ParseCallback;

import helpers.DateParser;

import okhttp3.RequestBody;

import parsing.HtmlScanner;

public class Venipak extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public String getUrl(final Delivery delivery, final int action, final String extraInfo) {
        // The Lithuanian path is used only when LanguageChecker reports lt; every other language
        // gets the English path.
        return "http://www.venipak.lt/" + (LanguageChecker.isLanguage("lt") ? "lt/valdymas/siuntos-kelias-busena/" : "en/managing/tracking-information/");
    }

    @Override
	public void onResponse(final String response, final Delivery delivery, final int action, final ParseCallback<?, ?, ?> cb) {
        // Each tag beginning with t is moved onto its own line so rows and cells start fresh lines
        // for the scanner.
        final HtmlScanner html = new HtmlScanner(response.replace("><t", ">\n<t"));
        html.skipToAll(new String[]{"<tr style=\"vertical-align: top\">", "<tr"});
        while (html.hasMore) {
            // Cells are taken in column order date, status, location; the </table> bound keeps the
            // search inside the table.
            final String datetime = html.findBetween("<td>", "</td>", "</table>");
            final String status = html.findBetween("<td>", "</td>", "</table>");
            final String location = html.findBetween("<td>", "</td>", "</table>");

            // The date must match yyyy-MM-dd HH:mm:ss including seconds; status and location are
            // passed on without cleaning.
            addStatusParams(DateParser.parse("yyyy-MM-dd HH:mm:ss", datetime), status, location, delivery.getId(), action, false, true);

            html.skipTo("<tr", "</table>");
        }
    }

    @Override
    public RequestBody getRequestBody(final Delivery delivery, final int action, final String extraInfo) {
        // barkodas= is completed with the tracking id by TrackingUrlBuilder, followed by the fixed
        // doknumeris field.
        return RequestBody.create(builders.TrackingUrlBuilder.build(delivery, action, true, false, new StringBuilder("barkodas="), "&doknumeris=Document+number"), HttpDefaults.FORM);
    }

    @Override
    public int getId() {
        return R.string.Venipak;
    }

    @Override
    public int getAltId() {
        return R.string.ShortVenipak;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerVenipakTextColor;
    }

    @Override
    public boolean supportsHistory() {
        return false;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerVenipakBackgroundColor;
    }
}
