/*
 * Registers Boxberry as a provider without response parsing: isSupported and supportsHistory both
 * return false. getUrl returns a fixed page that does not contain the tracking id. getAlternateId
 * instead supplies a script that fills the page's tracking field with the id, fires a keydown, and
 * calls the page's submit function after 500 ms.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

public class Boxberry extends Provider {
    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public String getUrl(final Delivery delivery, final int taxNumber, final String config) {
        return "https://boxberry.ru/departure_track/";
    }

    @Override
    public int getId() {
        return R.string.Boxberry;
    }

    @Override
    public int getAltId() {
        return R.string.ShortBoxberry;
    }

    @Override
    public boolean supportsHistory() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerBoxberryTextColor;
    }

    @Override
    public String getAlternateId(final Delivery delivery) {
        return "$('#id-2').val('" + delivery.getTrackingId() + "');$('#id-2').trigger('keydown');setTimeout(function(){sendTrackinInputEnter();},500);";
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }
}
