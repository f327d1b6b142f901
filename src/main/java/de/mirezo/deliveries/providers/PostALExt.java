/*
 * Configures an IPSWebTracking provider. It supplies the item events page address, with the
 * tracking id as the itemid parameter and a fixed Submit suffix, and it returns the date pattern
 * to the parent class.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import builders.TrackingUrlBuilder;

public class PostALExt extends IPSWebTracking {
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.PostALExt;
    }

    @Override
    public int getStringId() {
        return R.string.DisplayPostALExt;
    }

    @Override
    public int getAltId() {
        return R.string.ShortPostAL;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerPostAlTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostAlBackgroundColor;
    }

    @Override
    public String getUrl(final Delivery pDelivery, final int pIndex, final String pLocale) {
        return TrackingUrlBuilder.build(pDelivery, pIndex, true, false,
                new StringBuilder("http://80.78.70.6/webtracking/IPSWeb_item_events.asp?itemid="), "&Submit=Submit");
    }

    @Override
    public String getDatePattern() {
        // A twelve-hour clock with an AM/PM marker and no leading zeros on month, day or hour.
        return "M/d/yyyy h:mm:ss a";
    }
}
