/*
 * Holds one content URI, parsed once when the class loads.
 */
package contract;

import android.net.Uri;

public final class DeliveryChildContract {

    public static final Uri URI = Uri.parse("content://de.mirezo.deliveries/deliverychild");
}
