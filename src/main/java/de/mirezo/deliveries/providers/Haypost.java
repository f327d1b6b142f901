/*
 * Gives the Haypost provider its name and colours, and opens the Haypost track-and-trace page in a
 * language picked from the device locale. getAlternateId supplies a script that fills in and
 * submits that page's tracking form. The provider reports no history support and marks itself
 * unsupported.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class Haypost extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.Haypost;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerHaypostTextColor;
    }

    @Override
    public String getUrl(Delivery delivery, int position, String language) {
        // The device locale picks the page language; the language argument is not used. "hy" and
        // "ru" are kept as they are and every other language falls back to "en", so a German
        // device gets the /en/ page.
        final String userLanguage = Locale.getDefault().getLanguage();
        return "https://www.haypost.am/" + (StringUtils.equalsAny(userLanguage, "hy", "ru") ? userLanguage : "en") + "/track-and-trace";
    }

    @Override
    public String getAlternateId(Delivery delivery) {
        // The tracking id is placed inside a single-quoted JS string literal
        final String trackingId = String.valueOf(delivery.getTrackingId()).replace("\\", "\\\\").replace("'", "\\'");
        // The script fills every element named trackNumber, submits the gen_track_search form and
        // scrolls curlTable into view. Backslashes are doubled before quotes are escaped so that
        // the backslash added for a quote is not doubled again: a'b becomes a\'b.
        return "document.getElementsByName('trackNumber').forEach(function(element) {" +
                "element.value = '" + trackingId + "'" +
                "});" +
                "document.getElementById('gen_track_search').submit();" +
                "document.getElementById('curlTable').scrollIntoView(true);";
    }

    @Override
    public boolean supportsHistory() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return false;
    }
}
