/*
 * Describes Correo Argentino as a provider that reports itself as unsupported, without history
 * support, and as a Cainiao-type provider. getUrl always points at the fixed public tracking page.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

public class CorreoAR extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.CorreoAR;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerCorreoARBackgroundColor;
    }

    @Override
    public int getAltId() {
        return R.string.ShortCorreoAR;
    }

    @Override
    public boolean isCainiao() {
        return true;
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
    public String getUrl(final Delivery delivery, final int position, final String threadId) {
        // The id is not part of the address, so the same page opens for every delivery and
        // position.
        return "https://www.correoargentino.com.ar/seguimiento-de-envios";
    }
}
