/*
 * A single enum constant holds the app's one SquidDatabase, which open creates or replaces with
 * the four delivery tables at schema version 1.
 */
package database;

import android.content.Context;

import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryChild;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;

/**
 * Holds the app's database; opened from the Application's onCreate.
 */
public enum Database {
    INSTANCE;

    public SquidDatabase store;

    public void open(final Context context) {
        // Calling open again closes the old store before replacing it.
        if (store != null) store.close();
        store = new SquidDatabase(context, "deliveries.db", 1, Delivery.TABLE, Status.TABLE, DeliveryChild.TABLE, DeliveryDetail.TABLE);
    }
}
