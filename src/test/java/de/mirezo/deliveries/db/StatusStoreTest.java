/*
 * Saves a Status with only its delivery and text set, then reads it back from the shared
 * Database.INSTANCE.store by delivery and index. The row found keeps the given fields and also
 * carries the defaults the save filled in: IS_NEW true and index 0.
 */
package de.mirezo.deliveries.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import database.Database;

@RunWith(RobolectricTestRunner.class)
public class StatusStoreTest {

    @Test
    public void savedStatusKeepsItsDefaultsAndIsFoundByDeliveryAndIndex() {
        final Status status = new Status();
        status.set(Status.DELIVERY, 7L);
        status.set(Status.TEXT, "Parcel handed over");
        assertTrue(Database.INSTANCE.store.save(status));

        // The lookup combines both conditions, so it matches only the row for delivery 7 at index
        // 0.
        final Status found = Database.INSTANCE.store.queryFirst(Status.class, Status.DELIVERY.eq(7L).and(Status.INDEX.eq(0)));
        assertEquals(status.getId(), found.getId());
        assertEquals("Parcel handed over", found.getText());
        assertEquals(Boolean.TRUE, found.get(Status.IS_NEW));
        assertEquals(Integer.valueOf(0), found.getIndex());

        // No row has index 1 for delivery 7, so queryFirst returns null rather than throwing.
        assertNull(Database.INSTANCE.store.queryFirst(Status.class, Status.DELIVERY.eq(7L).and(Status.INDEX.eq(1))));
    }
}
