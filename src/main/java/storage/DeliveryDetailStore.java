/*
 * Builds and reads detail rows, each a label and content, keyed by delivery id and index. create
 * turns a string resource into the label and hands over to createFrom, which only fills the four
 * columns of an unsaved row. load reads the stored rows of one index, and isValid checks that a
 * row has both a label and content.
 */
package storage;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import database.Database;

import de.mirezo.deliveries.db.DeliveryDetail;

import helpers.ResourceText;

import model.ModelValues;

import sql.Query;

/**
 * Detail rows (label and content per delivery index). Saving is done by
 * Provider.addOrMergeDetail.
 */
public final class DeliveryDetailStore {

    /**
     * New unsaved detail labelled with the text of a string resource.
     */
    public static DeliveryDetail create(final long deliveryId, final int index, final int labelRes, final String content) {
        return createFrom(deliveryId, index, ResourceText.getString(labelRes), content);
    }

    /**
     * New unsaved detail with a literal label.
     */
    public static DeliveryDetail createFrom(final long deliveryId, final int index, final String label, final String content) {
        final DeliveryDetail detail = new DeliveryDetail();
        detail.set(DeliveryDetail.DELIVERY, deliveryId);
        detail.set(DeliveryDetail.INDEX, index);
        detail.set(DeliveryDetail.TEXT, label);
        detail.set(DeliveryDetail.CONTENT, content);
        return detail;
    }

    /**
     * Stored details of the delivery index in insertion order, as a list the caller may extend.
     * The flag is false at every call and its use is not shown.
     */
    public static List<DeliveryDetail> load(final long deliveryId, final int index, final boolean unused) {
        final List<DeliveryDetail> details = new ArrayList<>();
        // Try-with-resources closes the cursor even if building a row throws. Ordering by ID with
        // false gives the oldest row first, which is the insertion order the method promises.
        try (ModelValues<DeliveryDetail> rows = Database.INSTANCE.store.query(DeliveryDetail.class, new Query()
                .where(DeliveryDetail.DELIVERY.eq(deliveryId).and(DeliveryDetail.INDEX.eq(index)))
                .orderBy(DeliveryDetail.ID, false))) {
            while (rows.moveToNext()) {
                details.add(new DeliveryDetail(rows));
            }
        }
        // An index with no stored rows gives an empty list, never null.
        return details;
    }

    public static boolean isValid(final DeliveryDetail detail) {
        // Both null and "" fail. Whitespace-only text passes, because isNotEmpty does not trim.
        return StringUtils.isNotEmpty(detail.getText()) && StringUtils.isNotEmpty(detail.getContent());
    }
}
