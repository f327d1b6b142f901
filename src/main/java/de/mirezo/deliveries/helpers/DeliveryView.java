/*
 * Static helpers that read a delivery's Status rows from the database store by the delivery id and
 * format them for display. Statuses flagged IS_NEW count as unseen: hasActiveStatus asks for their
 * count, and clearActiveStatuses resets the flag and saves each row.
 */
package de.mirezo.deliveries.helpers;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import database.Database;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import helpers.ResourceText;
import helpers.TextUtils;

import model.ModelValues;

import sql.Criterion;
import sql.Query;

/**
 * What the list and the details page show of a delivery row: its name, its statuses and the
 * marks of new ones.
 */
public final class DeliveryView {

    /**
     * The title, else the tracking number, else "Unnamed".
     */
    public static String getDisplayName(final Delivery delivery) {
        // Empty strings count as missing, so a blank title falls to the tracking number and a
        // blank number to the resource text.
        return StringUtils.isEmpty(delivery.getTitle()) ? StringUtils.isEmpty(delivery.getTrackingId())
                ? ResourceText.getString(R.string.Unnamed) : delivery.getTrackingId() : delivery.getTitle();
    }

    /**
     * The statuses of the delivery and its children, newest first.
     */
    public static List<Status> getStatuses(final Delivery delivery) {
        return load(Status.DELIVERY.eq(delivery.getId()));
    }

    public static Status getLatestStatus(final Delivery delivery) {
        // Uses the same DATE order as load, limited to one row, so it is the first entry
        // getStatuses would return.
        return Database.INSTANCE.store.fetchFirst(Status.class, Database.INSTANCE.store.query(Status.class,
                new Query().where(Status.DELIVERY.eq(delivery.getId())).orderBy(Status.DATE, true).limit(1)));
    }

    /**
     * Text without markup, first letter upper-cased, the location in brackets: "Arrived (Berlin)".
     */
    public static String getDisplayText(final Status status) {
        String text = TextUtils.stripHtml(status.getText(), false);
        // The emptiness check guards charAt(0) when the text is null or stripped to nothing.
        if (StringUtils.isNotEmpty(text)) text = Character.toUpperCase(text.charAt(0)) + text.substring(1);
        return TextUtils.joinWrapped(text, status.getLocation(), " (", ")");
    }

    /**
     * Whether a status is still marked new (not seen on the details page).
     */
    public static boolean hasActiveStatus(final Delivery delivery) {
        // Counts in the database without loading any rows.
        return Database.INSTANCE.store.count(Status.class, Status.DELIVERY.eq(delivery.getId()).and(Status.IS_NEW.eq(true))) > 0;
    }

    public static void clearActiveStatuses(final Delivery delivery) {
        // Each status is saved on its own, so a failure part way leaves the earlier rows already
        // cleared.
        for (final Status status : load(Status.DELIVERY.eq(delivery.getId()).and(Status.IS_NEW.eq(true)))) {
            status.set(Status.IS_NEW, false);
            Database.INSTANCE.store.save(status);
        }
    }

    private static List<Status> load(final Criterion where) {
        final List<Status> statuses = new ArrayList<>();
        // The try block closes the cursor even when building a Status throws.
        try (ModelValues<Status> rows = Database.INSTANCE.store.query(Status.class, new Query().where(where).orderBy(Status.DATE, true))) {
            while (rows.moveToNext()) statuses.add(new Status(rows));
        }
        return statuses;
    }
}
