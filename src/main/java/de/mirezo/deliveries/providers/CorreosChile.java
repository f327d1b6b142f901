/*
 * Describes Correos de Chile as a provider that reports itself as unsupported, with getUrl
 * building the online tracking page for the id. A pasted correos.cl link yields the id from its
 * "codigos" parameter or, when that is absent, from "envio". Other links change nothing.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import storage.TrackingNumbers;

public class CorreosChile extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getId() {
        return R.string.CorreosChile;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerCorreosChileTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public int getAltId() {
        return R.string.ShortCorreosChile;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public void onUrlDetected(Delivery delivery, final String url) {
        if (!url.contains("correos.cl")) return;

        // Checked before "envio", so a link with both takes "codigos", the same parameter that
        // getUrl writes.
        if (url.contains("codigos=")) {
            String trackingId = extractUrlParam(url, "codigos", false);
            delivery.set(Delivery.TRACKING_ID, trackingId);
        } else if (url.contains("envio=")) {
            String trackingId = extractUrlParam(url, "envio", false);
            delivery.set(Delivery.TRACKING_ID, trackingId);
        }
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String threadId) {
        return "https://www.correos.cl/web/guest/seguimiento-en-linea?codigos=" + TrackingNumbers.getTrackingId(delivery, position, true, false);
    }
}
