/*
 * Fallback provider with no tracking of its own: getUrl returns null. The tracking id itself
 * serves as the browser link when isValidUrl accepts it as an http or https address.
 * isLookupAllowed is the inverse of that check, so an id that is a link is opened rather than
 * looked up.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import org.apache.commons.lang3.StringUtils;

import storage.TrackingNumbers;

import helpers.ResourceText;

public class Unknown extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public int getStringId() {
        return R.string.DisplayUnknown;
    }

    @Override
    public String getUrl(final Delivery delivery, final int action, final String extraInfo) {
        return null;
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int action) {
        final String url = TrackingNumbers.getTrackingId(delivery, action, false, false);
        // The raw tracking id is returned only if it looks like a web address; otherwise there is
        // no default page.
        return isValidUrl(url) ? url : null;
    }

    @Override
    public int getId() {
        return R.string.Unknown;
    }

    @Override
    public String getDescription() {
        return ResourceText.getString(R.string.ProviderNoteUnknown);
    }

    @Override
    public int getAltId() {
        return R.string.ShortUnknown;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public boolean isPostAu() {
        return true;
    }

    @Override
    public boolean isLookupAllowed(final Delivery delivery, final int action) {
        final String url = TrackingNumbers.getTrackingId(delivery, action, false, false);
        // Lookup is allowed exactly when the id is not a usable link.
        return !isValidUrl(url);
    }

    public final boolean isValidUrl(final String url) {
        return StringUtils.startsWithAny(url, "http://", "https://") && url.length() > 10;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.black;
    }
}
