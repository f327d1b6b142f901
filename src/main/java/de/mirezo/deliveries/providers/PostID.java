/*
 * Describes a provider that is tracked only through its web site. It reports no history support
 * and isSupported returns false. The site's path language follows the app language, and an
 * injected script enters the tracking number into the page.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import org.json.JSONObject;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import language.LanguageChecker;

public class PostID extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.PostID;
    }

    @Override
    public int getStringId() {
        return R.string.DisplayPostID;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.black;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostIdBackgroundColor;
    }

    @Override
    public String getUrl(Delivery aDelivery, int aPosition, String aConfiguration) {
        // Only an app language of id selects the id path; every other language falls back to en.
        return "https://www.posindonesia.co.id/" + (LanguageChecker.isLanguage("id") ? "id" : "en") + "/tracking";
    }

    @Override
    public boolean supportsHistory() {
        return false;
    }

    // Script that fills the tracking number into the web form
    @Override
    public String getAlternateId(Delivery aDelivery) {
        // Unlike the submit-and-scroll scripts of other providers, this one only fills the resi
        // field and leaves submitting to the user.
        return "document.getElementById('resi').value = " + JSONObject.quote(aDelivery.getTrackingId()) + ";";
    }

    @Override
    public boolean isSupported() {
        return false;
    }
}
