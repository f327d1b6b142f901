/*
 * Bulgarian Post provider built on the IPSWebTracking base. It supplies the tracking page URL with
 * the item id, the date pattern, display resources, and extraction of the item id from bgpost.bg
 * links.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import builders.TrackingUrlBuilder;

public class PostBG extends IPSWebTracking {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId() {
        return R.string.DisplayPostBG;
    }

    @Override
    public String getUrl(Delivery delivery, int position, String language) {
        // The tracking number goes into the itemid parameter and is followed by a fixed submit
        // parameter.
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("https://www.bgpost.bg/IPSWebTracking/IPSWeb_item_events.asp?itemid="),
                "&submit=Track");
    }

    @Override
    public int getId() {
        return R.string.PostBG;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostBG;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.black;
    }

    @Override
    public String getDatePattern() {
        // Single-letter fields accept values with or without leading zeros, such as a day of 5 or
        // 05, in the order day, month, year, hour, minute.
        return "d.M.y H:m";
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // Both the host and an itemid parameter must be present; any other link leaves the
        // delivery unchanged.
        if (url.contains("bgpost.bg") && url.contains("itemid=")) {
            final String tn = extractUrlParam(url, "itemid", false);
            delivery.set(Delivery.TRACKING_ID, tn);
        }
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostBgBackgroundColor;
    }

}
