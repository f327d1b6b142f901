/*
 * Builds a tracking page URL whose query carries the language and the tracking id, and reads
 * tracking ids from posta.hr links. It defines no response parsing, and isSupported returns false.
 * getAlternateId returns a JavaScript snippet rather than an id.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import storage.TrackingNumbers;

import language.LanguageChecker;

public class PostHR extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    public PostHR() {
    }

    @Override
    public int getStringId() {
        return R.string.DisplayPostHR;
    }

    @Override
    public String getUrl(final Delivery pDelivery, final int pNotificationId, final String pEmailAddress) {
        // Uses "hr" when the app language is Croatian and "en" otherwise. The tracking id goes
        // into the broj parameter.
        return "https://www.posta.hr/tracktrace.aspx?tracklng=" + (LanguageChecker.isLanguage("hr") ? "hr" : "en") + "&broj=" + TrackingNumbers.getTrackingId(pDelivery, pNotificationId, true, false);
    }

    @Override
    public String getAlternateId(final Delivery pDelivery) {
        // The snippet scrolls the page to the element whose id is frmtrack.
        return "document.getElementById('frmtrack').scrollIntoView();";
    }

    @Override
    public int getId() {
        return R.string.PostHR;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostHR;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.black;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostHrBackgroundColor;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public void onUrlDetected(final Delivery pDelivery, final String pUrl) {
        if (pUrl.contains("posta.hr")) {
            // broj is tested before itemid, so a link containing both uses broj.
            if (pUrl.contains("broj=")) {
                final String trackingId = extractUrlParam(pUrl, "broj", false);
                pDelivery.set(Delivery.TRACKING_ID, trackingId);
            } else if (pUrl.contains("itemid=")) {
                final String trackingId = extractUrlParam(pUrl, "itemid", false);
                pDelivery.set(Delivery.TRACKING_ID, trackingId);
            }
        }
    }

}
