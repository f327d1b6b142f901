/*
 * Turns one tracking event into a Status tied to the delivery's id and appends it to a list the
 * caller owns; nothing is saved here.
 */
package builders;

import java.util.Date;
import java.util.List;

import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;

import storage.StatusFactory;

/**
 * Collects new statuses in a list that the caller saves later with Provider.addStatuses.
 */
public final class StatusAdder {

    public static void add(final Delivery delivery, final Date date, final String text, final String location, final int index, final List<Status> statuses) {
        statuses.add(StatusFactory.create(delivery.getId(), date, text, location, index));
    }
}
