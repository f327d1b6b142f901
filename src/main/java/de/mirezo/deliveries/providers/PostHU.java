/*
 * Describes a postal provider that is tracked only through its web page. Every lookup opens one
 * fixed tracking URL, no status history is kept, and isSupported reports false. getAlternateId
 * supplies a JavaScript snippet that enters the delivery's tracking number into the page form,
 * presses the search button and scrolls the results area into view.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import org.json.JSONObject;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

public class PostHU extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.PostHU;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostHU;
    }

    @Override
    public int getStringId() {
        return R.string.DisplayPostHU;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerPostHuTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public String getUrl(Delivery aDelivery, int aPosition, String aConfiguration) {
        return "http://www.posta.hu/tracking";
    }

    @Override
    public boolean supportsHistory() {
        return false;
    }

    // Script that fills the tracking number into the web form and submits it
    @Override
    public String getAlternateId(Delivery aDelivery) {
        // JSONObject.quote turns the tracking number into a quoted, escaped JavaScript string
        // literal, so quotes or backslashes in it cannot break the injected script.
        return "document.getElementById('nyomkoveto:documentnumber:input').value = " + JSONObject.quote(aDelivery.getTrackingId())
                + ";document.getElementById('nyomkoveto:pushBtnActionList_span-button').click();document.getElementById('nyomkoveto-page-content').scrollIntoView(true);";
    }

    @Override
    public boolean isSupported() {
        return false;
    }
}
