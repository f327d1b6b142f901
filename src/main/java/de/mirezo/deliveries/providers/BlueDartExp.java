/*
 * Describes Blue Dart Express for the provider list: it is marked unsupported and without history,
 * and it points at one fixed tracking page. Instead of placing the tracking number in a URL,
 * getAlternateId returns a JavaScript snippet that writes the number into the page's "trackingNo"
 * field and clicks "goBtn". toJsStringContent escapes the number before it is placed inside the
 * single-quoted literal of that script.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

public class BlueDartExp extends Provider {

    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public int getId() {
        return R.string.BlueDartExp;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public int getAltId() {
        return R.string.ShortBlueDartExp;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.white;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerBlueDartExpTextColor;
    }

    @Override
    public boolean supportsHistory() {
        return false;
    }

    @Override
    public String getUrl(final Delivery pDelivery, final int pItemPosition, final String pTrackingNumber) {
        return "https://www.bluedart.com/tracking";
    }

    @Override
    public String getAlternateId(final Delivery pDelivery) {
        // script that fills in the tracking number and submits the search form
        return "document.getElementById('trackingNo').value = '" + toJsStringContent(pDelivery.getTrackingId()) + "';document.getElementById('goBtn').click()";
    }

    private static String toJsStringContent(final String pValue) {
        // String.valueOf turns a null argument into the text "null" instead of throwing.
        final String value = String.valueOf(pValue);
        final StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ++i) {
            final char c = value.charAt(i);
            // Only ASCII letters, digits, space, hyphen, underscore and dot are copied unchanged.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '-' || c == '_' || c == '.') {
                builder.append(c);
            } else {
                builder.append(String.format("\\u%04x", (int) c));
            }
        }
        return builder.toString();
    }
}
