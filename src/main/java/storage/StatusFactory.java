/*
 * Creates unsaved status rows whose date is stored as DateParser text, and finds the newest stored
 * status of one delivery index. lastDate calls findLatest ordered by the date column and turns
 * that row back into a Date through dateOf. When no row is found it falls back to the current time
 * or null.
 */
package storage;

import java.util.Date;

import database.Database;

import de.mirezo.deliveries.db.Status;

import helpers.DateParser;

import sql.Criterion;
import sql.Property;
import sql.Query;

/**
 * Status rows: new unsaved rows and the latest stored status of a delivery index.
 */
public final class StatusFactory {

    public static Status create(final long deliveryId, final Date date, final String text, final String location, final int index) {
        final Status status = new Status();
        status.set(Status.DELIVERY, deliveryId);
        status.set(Status.DATE, DateParser.format(date));
        // dateOf reverses this formatting with DateParser.parseDate, so both sides must stay in
        // the same format.
        status.set(Status.TEXT, text);
        status.set(Status.LOCATION, location);
        status.set(Status.INDEX, index);
        return status;
    }

    /**
     * Date of the newest stored status of the delivery index (only new ones when newOnly), so that
     * a status dated with it sorts with the history. Without one: now when orNow, else null.
     */
    public static Date lastDate(final long deliveryId, final int index, final boolean newOnly, final boolean orNow) {
        final Status latest = findLatest(deliveryId, index, newOnly, false, Status.DATE);
        if (latest != null) return dateOf(latest);
        return orNow ? new Date() : null;
    }

    /**
     * Newest stored status of the delivery index by the given column, or null. The fourth flag is
     * false at every call and its use is not shown.
     */
    public static Status findLatest(final long deliveryId, final int index, final boolean newOnly, final boolean unused, final Property<?> order) {
        Criterion where = Status.DELIVERY.eq(deliveryId).and(Status.INDEX.eq(index));
        // newOnly keeps only rows flagged IS_NEW. With it set, lastDate can return an older date,
        // or none, even though newer rows that are not new exist.
        if (newOnly) where = where.and(Status.IS_NEW.eq(true));
        // Ordering by the given column with true, limited to one row, keeps only the top row.
        // fetchFirst gives null when nothing matches, and lastDate turns that null into now or
        // null.
        return Database.INSTANCE.store.fetchFirst(Status.class,
                Database.INSTANCE.store.query(Status.class, new Query().where(where).orderBy(order, true).limit(1)));
    }

    public static Date dateOf(final Status status) {
        return DateParser.parseDate(status.get(Status.DATE));
    }
}
