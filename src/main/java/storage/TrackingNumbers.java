/*
 * Reads and writes the per-index fields of a delivery. Index 0 reads the Delivery row itself; any
 * other index looks up its child with DeliveryStore.find on every call. The string getters share
 * format, which can strip whitespace, upper-case and URL-encode. Tracking id and provider fall
 * back to the delivery's own value when the child is missing, while the other getters return null.
 * setEstimatedDate, update and refresh write a date column and then save the row.
 */
package storage;

import android.app.Activity;

import org.apache.commons.lang3.StringUtils;

import java.util.Date;

import database.Database;

import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryChild;

import helpers.DateParser;
import helpers.TextUtils;

/**
 * Per-index fields of a delivery: index 0 is the delivery row itself, any other index the child
 * row (deliverychild) with that index. Also saves the delivery.
 */
public final class TrackingNumbers {

    /**
     * Tracking number, URL-encoded when urlEncode is set; normalize strips whitespace and
     * upper-cases. An index without a child row falls back to the delivery's own number.
     */
    public static String getTrackingId(final Delivery delivery, final int index, final boolean urlEncode, final boolean normalize) {
        // Every call queries the child again, so reading several fields of one index costs one
        // query per field.
        final DeliveryChild child = index == 0 ? null : DeliveryStore.find(delivery.getId(), index);
        // Example: index 3 with no stored child returns the delivery's own tracking number,
        // formatted the same way.
        return format(child == null ? delivery.getTrackingId() : child.getTrackingId(), urlEncode, normalize);
    }

    /**
     * Post code; null for an index without a child row.
     */
    public static String getPostCode(final Delivery delivery, final int index, final boolean urlEncode, final boolean normalize) {
        if (index == 0) return format(delivery.getPostCode(), urlEncode, normalize);
        final DeliveryChild child = DeliveryStore.find(delivery.getId(), index);
        // Unlike getTrackingId there is no fallback here: a missing child gives null, not the
        // delivery's post code.
        return child == null ? null : format(child.getPostCode(), urlEncode, normalize);
    }

    public static String getLoginEmail(final Delivery delivery, final int index, final boolean urlEncode) {
        // Login e-mails are never normalized, so their case and spaces are kept.
        if (index == 0) return format(delivery.getLoginEmail(), urlEncode, false);
        final DeliveryChild child = DeliveryStore.find(delivery.getId(), index);
        return child == null ? null : format(child.getLoginEmail(), urlEncode, false);
    }

    /**
     * The provider's "k=v&k2=v2" input string: the delivery's comment column, or the child's
     * attributes.
     */
    public static String getQuery(final Delivery delivery, final int index) {
        // For index 0 the comment column, not an attributes column, holds the input string.
        if (index == 0) return delivery.getComment();
        final DeliveryChild child = DeliveryStore.find(delivery.getId(), index);
        return child == null ? null : child.getAttributes();
    }

    /**
     * The estimated date of the delivery or child, or null.
     */
    public static Date getDate(final Delivery delivery, final int index) {
        // The column holds DateParser text and is parsed back here; a missing child gives null.
        if (index == 0) return DateParser.parseDate(delivery.get(Delivery.ESTIMATED_DATE));
        final DeliveryChild child = DeliveryStore.find(delivery.getId(), index);
        return child == null ? null : DateParser.parseDate(child.getEstimatedDate());
    }

    /**
     * An index without a child row falls back to the delivery's provider.
     */
    public static Provider getProvider(final Delivery delivery, final int index) {
        final DeliveryChild child = index == 0 ? null : DeliveryStore.find(delivery.getId(), index);
        // A missing child gives Provider.forName the delivery's provider code instead.
        return Provider.forName(child == null ? delivery.getProviderCode() : child.getProvider());
    }

    /**
     * Writes the estimated date of the delivery or child and saves that row.
     */
    public static void setEstimatedDate(final Delivery delivery, final int index, final RelativeDate date) {
        // The date is formatted once before the branch, so the delivery and a child store the same
        // text format.
        final String value = DateParser.format(date);
        if (index == 0) {
            delivery.set(Delivery.ESTIMATED_DATE, value);
            Database.INSTANCE.store.save(delivery);
        } else {
            final DeliveryChild child = DeliveryStore.find(delivery.getId(), index);
            // A missing child makes the call do nothing; no row is created.
            if (child != null) {
                child.set(DeliveryChild.ESTIMATED_DATE, value);
                Database.INSTANCE.store.save(child);
            }
        }
    }

    /**
     * Saves the delivery; updateLastSaved marks a change of its structure (e.g. a child was added).
     * Every caller passes sync = false and no activity or listener; there is no sync layer yet.
     */
    public static void update(final Delivery delivery, final boolean updateLastSaved, final boolean sync, final Activity activity, final Object listener) {
        // LAST_SAVED is stamped only on request, but the row is always saved. The sync, activity
        // and listener arguments are ignored.
        if (updateLastSaved) delivery.set(Delivery.LAST_SAVED, DateParser.format(new Date()));
        Database.INSTANCE.store.save(delivery);
    }

    /**
     * Marks the delivery as refreshed now and saves it.
     */
    public static void refresh(final Delivery delivery) {
        // Unlike update, this always stamps LAST_UPDATED and never LAST_SAVED.
        delivery.set(Delivery.LAST_UPDATED, DateParser.format(new Date()));
        Database.INSTANCE.store.save(delivery);
    }

    private static String format(String value, final boolean urlEncode, final boolean normalize) {
        if (value == null) return null;
        // Example: " ab 12 " becomes "AB12". Cleaning runs before encoding, so the encoded text is
        // that of the cleaned value. toUpperCase() without a locale uses the device's default
        // locale.
        if (normalize) value = StringUtils.deleteWhitespace(value).toUpperCase();
        return urlEncode ? TextUtils.encode(value) : value;
    }
}
