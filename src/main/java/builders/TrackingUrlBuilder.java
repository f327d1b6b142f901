/*
 * Builds lookup URLs and request bodies by placing a prefix and an optional suffix around a
 * delivery's tracking number, as formatted by TrackingNumbers.
 */
package builders;

import de.mirezo.deliveries.db.Delivery;

import storage.TrackingNumbers;

/**
 * Tracking URLs and request bodies: a prefix, the tracking number of the delivery index and an
 * optional suffix.
 */
public final class TrackingUrlBuilder {

    public static String build(final Delivery delivery, final int index, final boolean urlEncode, final boolean normalize, final CharSequence prefix) {
        // The prefix is joined as plain text; the two flags only reach
        // TrackingNumbers.getTrackingId.
        return prefix + TrackingNumbers.getTrackingId(delivery, index, urlEncode, normalize);
    }

    public static String build(final Delivery delivery, final int index, final boolean urlEncode, final boolean normalize, final CharSequence prefix, final String suffix) {
        // Delegates to the two-part form, so both forms format the number the same way.
        return build(delivery, index, urlEncode, normalize, prefix) + suffix;
    }
}
