/*
 * Feeds a hand-made Sendle tracking page to Sendle.onResponse for a saved delivery, then reads
 * back the stored statuses and the Sender and Recipient details. The page lists events newest
 * first. The assertions expect the statuses in ascending id order, oldest first, each text built
 * as the type name, a line break and the paragraph. A destination span becomes "to" plus the
 * place, and each party is built from the values of its address rows.
 */
package de.mirezo.deliveries.providers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import database.Database;
import de.mirezo.deliveries.data.ProviderTest;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;
import model.ModelValues;
import sql.Query;

@RunWith(RobolectricTestRunner.class)
public class SendleTest {

    // Events newest first, then the delivery summary with sender and receiver.
    private static final String PAGE = "<ul class='tracking-event-list'>\n"
            + "<li><div class='progress-event-date'><time data-date=\"2019-03-05T09:10:00+11:00\">5 Mar</time></div>\n"
            + "<span class='public-type-name'>Delivered</span>\n"
            + "<p>Left at the front door</p></li>\n"
            + "<li><div class='progress-event-date'><time data-date=\"2019-03-04T15:20:00+11:00\">4 Mar</time></div>\n"
            + "<span class='public-type-name'>In transit</span>\n"
            + "<p>Parcel on its way <span class='progress-event-destination'>\nMelbourne VIC</span></p></li>\n"
            + "</ul>\n"
            + "<div class='tracking-delivery_summary'>\n"
            + "<div class='sender'>\n"
            + "<p><address>From</address>Jane Doe</p>\n"
            + "<p><address>Suburb</address>Sydney NSW</p>\n"
            + "</div>\n"
            + "<div class='tracking-module receiver'>\n"
            + "<p><address>To</address>John Roe</p>\n"
            + "<p><address>Suburb</address>Melbourne VIC</p>\n"
            + "</div>\n";

    @Test
    public void onResponseStoresStatusesInOrderSenderAndRecipient() {
        final Delivery delivery = new Delivery();
        delivery.set(Delivery.TRACKING_ID, "SNPT5ZKQ");
        // Saving first gives the delivery the id that the status and detail rows point to.
        Database.INSTANCE.store.save(delivery);

        new Sendle().onResponse(PAGE, delivery, 0, ProviderTest.task());

        final List<String> statuses = new ArrayList<>();
        // Ordering by ID rather than DATE checks the order in which rows were written, so the
        // assertion shows the page's newest-first events being stored in reverse.
        try (ModelValues<Status> rows = Database.INSTANCE.store.query(Status.class, new Query().where(Status.DELIVERY.eq(delivery.getId())).orderBy(Status.ID, false))) {
            while (rows.moveToNext()) statuses.add(new Status(rows).getText());
        }
        assertEquals("[In transit\nParcel on its way to Melbourne VIC, Delivered\nLeft at the front door]", statuses.toString());

        final Map<String, String> details = new HashMap<>();
        try (ModelValues<DeliveryDetail> rows = Database.INSTANCE.store.query(DeliveryDetail.class, new Query().where(DeliveryDetail.DELIVERY.eq(delivery.getId())))) {
            while (rows.moveToNext()) {
                final DeliveryDetail detail = new DeliveryDetail(rows);
                details.put(detail.getText(), detail.getContent());
            }
        }
        // Each party joins its name and suburb with ", ". The labels From, To and Suburb are left
        // out.
        assertEquals("Jane Doe, Sydney NSW", details.get("Sender"));
        assertEquals("John Roe, Melbourne VIC", details.get("Recipient"));
    }
}
