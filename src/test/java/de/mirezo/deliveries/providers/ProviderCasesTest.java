/*
 * Runs every case file in the cases directory as its own Robolectric test. cases() supplies the
 * files, and run() splits each file into key lines and a reply body. It then checks link
 * detection, the request URL and the body type on a provider created from its class name. Finally
 * it saves the delivery, passes the reply to onResponse, and compares the statuses, details and
 * estimated date read back from the shared Database store. The delivery must be saved before
 * onResponse runs, because the checks query rows keyed by its id.
 */
package de.mirezo.deliveries.providers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import database.Database;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;
import model.ModelValues;
import sql.Query;
import tasks.ParseCallback;

/**
 * Runs each provider case of src/test/resources/cases: a link the provider claims, and a crafted
 * reply fed through its onResponse on a saved delivery. A case file holds "key: value" lines
 * (provider, link, link-id, id, postcode, comment, url, body-type, status, detail, eta) and,
 * after a line "reply:", the reply body up to the end of the file. Expected statuses are
 * "yyyy-MM-dd HH:mm | text | location" in the order of their dates, details "label | content".
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ProviderCasesTest {

    /**
     * The case file for this instance; the name parameter only labels the test through "{0}" and
     * is not kept.
     */
    private final File file;

    public ProviderCasesTest(final String name, final File file) {
        this.file = file;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> cases() {
        final List<Object[]> cases = new ArrayList<>();
        // The directory must exist, since listFiles gives null otherwise; sorting by name keeps
        // the run order stable.
        final File[] files = new File("src/test/resources/cases").listFiles();
        Arrays.sort(files);
        for (final File f : files) cases.add(new Object[]{f.getName(), f});
        return cases;
    }

    @Test
    public void run() throws Exception {
        // UTC as default zone lets dates parsed and stored through the default zone match the
        // expected texts on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        final int replyAt = text.indexOf("\nreply:\n");
        // The 8 is the length of "\nreply:\n", so the body starts right after the marker; a file
        // without the marker has no reply check.
        final String reply = replyAt < 0 ? null : text.substring(replyAt + 8);
        final List<String> statuses = new ArrayList<>(), details = new ArrayList<>();
        // The default provider is the file name up to its first dot or dash, e.g. "Foo-2.txt"
        // gives "Foo"; a "provider" line overrides it.
        String providerName = file.getName().replaceAll("[.-].*", ""), link = null, linkId = null, url = null, bodyType = null, eta = null;
        final Delivery delivery = new Delivery();
        for (final String line : (replyAt < 0 ? text : text.substring(0, replyAt)).split("\n")) {
            // Only lines holding ": " count; the key is the text before the first one and the
            // value the trimmed rest.
            final int colon = line.indexOf(": ");
            if (colon < 0) continue;
            final String key = line.substring(0, colon), value = line.substring(colon + 2).trim();
            switch (key) {
                case "provider": providerName = value; break;
                case "link": link = value; break;
                case "link-id": linkId = value; break;
                case "id": delivery.set(Delivery.TRACKING_ID, value); break;
                case "postcode": delivery.set(Delivery.POST_CODE, value); break;
                case "comment": delivery.set(Delivery.COMMENT, value); break;
                case "url": url = value; break;
                case "body-type": bodyType = value; break;
                // A trailing bar with an empty location is dropped, e.g. "2021-03-05 14:30 |
                // Delivered |" becomes "2021-03-05 14:30 | Delivered", matching the trimming of
                // stored lines.
                case "status": statuses.add(value.replaceAll("\\s*\\|\\s*$", "")); break;
                case "detail": details.add(value); break;
                case "eta": eta = value; break;
            }
        }
        // The name must match a class in this package with a public no-argument constructor.
        final Provider provider = (Provider) Class.forName("de.mirezo.deliveries.providers." + providerName).getConstructor().newInstance();
        if (link != null) {
            // A fresh delivery tests link detection apart from the id and postcode set by the
            // case.
            final Delivery linked = new Delivery();
            provider.onUrlDetected(linked, link);
            assertEquals("id from " + link, linkId, linked.getTrackingId());
        }
        if (url != null) assertEquals(url, provider.getUrl(delivery, 0, null));
        if (bodyType != null) assertEquals(bodyType, provider.getRequestBody(delivery, 0, null).contentType().toString());
        // Cases without a reply end after the request checks.
        if (reply == null) return;
        delivery.setProvider(provider);
        Database.INSTANCE.store.save(delivery);
        // The callback does nothing in doInBackground; only what onResponse writes to the store is
        // checked.
        provider.onResponse(reply, delivery, 0, new ParseCallback<Object, Object, Object>(RuntimeEnvironment.getApplication(), null) {
            @Override
            protected Object doInBackground(final Object... objects) {
                return null;
            }
        });
        final List<String> stored = new ArrayList<>();
        try (ModelValues<Status> rows = Database.INSTANCE.store.query(Status.class, new Query().where(Status.DELIVERY.eq(delivery.getId())).orderBy(Status.DATE, false))) {
            while (rows.moveToNext()) {
                final Status status = new Status(rows);
                final String date = status.get(Status.DATE);
                // Dates are cut to 16 characters, "yyyy-MM-dd HH:mm"; a null date yields a line
                // starting with " | ".
                stored.add(((date == null ? "" : date.substring(0, 16)) + " | " + status.getText() + " | " + (status.getLocation() == null ? "" : status.getLocation())).replaceAll("\\s*\\|\\s*$", ""));
            }
        }
        // An expected date may start with "????" where the year depends on the day of the run.
        for (int i = 0; i < Math.min(stored.size(), statuses.size()); i++) {
            // The first four characters of the stored line are masked so only the rest is
            // compared.
            if (statuses.get(i).startsWith("????")) stored.set(i, "????" + stored.get(i).substring(4));
        }
        assertEquals(String.join("\n", statuses), String.join("\n", stored));
        final List<String> storedDetails = new ArrayList<>();
        try (ModelValues<DeliveryDetail> rows = Database.INSTANCE.store.query(DeliveryDetail.class, new Query().where(DeliveryDetail.DELIVERY.eq(delivery.getId())))) {
            while (rows.moveToNext()) {
                final DeliveryDetail detail = new DeliveryDetail(rows);
                storedDetails.add(detail.getText() + " | " + detail.getContent());
            }
        }
        for (final String detail : details) {
            // Expected details are checked by membership, so extra stored details and their order
            // do not fail the case.
            assertEquals(detail + " in " + storedDetails, true, storedDetails.contains(detail));
        }
        if (eta != null) {
            final Delivery saved = Database.INSTANCE.store.queryFirst(Delivery.class, Delivery.ID.eq(delivery.getId()));
            // Only the first 10 characters, the "yyyy-MM-dd" day, of the stored estimated date are
            // compared.
            assertEquals(eta, saved.get(Delivery.ESTIMATED_DATE).substring(0, 10));
        }
    }
}
