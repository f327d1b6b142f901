/*
 * Holds one content URI, parsed once when the class loads.
 */
package contract;

import android.net.Uri;

public final class DeliveryDetailContract {

    public static final Uri URI = Uri.parse("content://de.mirezo.deliveries/detail");
}
