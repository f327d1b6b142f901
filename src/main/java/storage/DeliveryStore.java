/*
 * Finds, builds and saves the child rows of a delivery, keyed by delivery id and index, and offers
 * count and query helpers on the delivery table. build only fills an unsaved row. save first turns
 * index -2 into a real one through nextFreeIndex, then uses find to check for a row at that index
 * and either takes over that row's id or refuses. Index 0 stands for the delivery itself, so new
 * children start at 2.
 */
package storage;

import database.Database;

import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryChild;

import sql.Criterion;
import sql.Property;
import sql.Query;

/**
 * Delivery storage: the child rows of a delivery (table deliverychild) and queries on deliveries.
 */
public final class DeliveryStore {

    /**
     * Index that asks save for the first free child index.
     */
    private static final int NO_INDEX = -2;

    public static DeliveryChild findByTrackingId(final long parentId, final String trackingId, final String providerName) {
        // All three columns must match, so the same tracking number under another provider or
        // another delivery is a different child.
        return Database.INSTANCE.store.queryFirst(DeliveryChild.class, DeliveryChild.DELIVERY.eq(parentId)
                .and(DeliveryChild.TRACKING_ID.eq(trackingId)).and(DeliveryChild.PROVIDER.eq(providerName)));
    }

    public static DeliveryChild find(final long parentId, final int index) {
        return Database.INSTANCE.store.queryFirst(DeliveryChild.class, DeliveryChild.DELIVERY.eq(parentId).and(DeliveryChild.INDEX.eq(index)));
    }

    /**
     * New unsaved child row; index -2 takes the first free index when saved. Dates are DB text.
     */
    public static DeliveryChild build(final long parentId, final int index, final String customId, final String trackingId, final String loginEmail,
            final String shippingDate, final String postCode, final String attributes, final String providerName, final String estimatedDate) {
        final DeliveryChild child = new DeliveryChild();
        child.set(DeliveryChild.DELIVERY, parentId);
        child.set(DeliveryChild.INDEX, index);
        child.set(DeliveryChild.CUSTOM_ID, customId);
        child.set(DeliveryChild.TRACKING_ID, trackingId);
        child.set(DeliveryChild.LOGIN_EMAIL, loginEmail);
        child.set(DeliveryChild.SHIPPING_DATE, shippingDate);
        child.set(DeliveryChild.POST_CODE, postCode);
        child.set(DeliveryChild.ATTRIBUTES, attributes);
        child.set(DeliveryChild.PROVIDER, providerName);
        child.set(DeliveryChild.ESTIMATED_DATE, estimatedDate);
        return child;
    }

    /**
     * Saves the child. A child at an index already used under the same delivery replaces that row
     * when overwrite is set; otherwise nothing is saved and false is returned.
     */
    public static boolean save(final DeliveryChild child, final boolean overwrite) {
        final long parentId = child.getDeliveryId();
        // The index is settled before the clash check, so find always looks at the final index. A
        // free index from nextFreeIndex finds no row, so with -2 the child is always stored as a
        // new row.
        if (child.getIndex() == NO_INDEX) child.set(DeliveryChild.INDEX, nextFreeIndex(parentId));
        final DeliveryChild existing = find(parentId, child.getIndex());
        if (existing != null) {
            if (!overwrite) return false;
            // Taking the id of the stored row points the save at that row instead of adding a
            // second row at the same index.
            child.setId(existing.getId());
        }
        return Database.INSTANCE.store.save(child);
    }

    /**
     * First child index from 2 upwards not used under the delivery (0 is the delivery itself).
     */
    public static int nextFreeIndex(final long parentId) {
        // Starting at 2 means index 1 is never handed out here. Gaps are reused: children at 2 and
        // 3 give 4, while a single child at 3 gives 2. Each step is one query, so n children in a
        // row cost n+1 queries.
        int index = 2;
        while (find(parentId, index) != null) index++;
        return index;
    }

    public static boolean hasAny(final Criterion where) {
        // True as soon as at least one delivery matches; a null count is not possible here because
        // count returns a number.
        return Database.INSTANCE.store.count(Delivery.class, where) > 0;
    }

    public static Query query(final Criterion where, final Property<?>... columns) {
        // Only builds the query over the delivery table with the given columns; it is not run
        // here.
        return new Query(columns).from(Delivery.TABLE).where(where);
    }
}
