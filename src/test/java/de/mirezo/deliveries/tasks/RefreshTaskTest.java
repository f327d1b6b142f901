/*
 * Runs one full RefreshTask against a MockWebServer and two TestProviders registered under fresh
 * names: one URL answers with a small page, the other with 404. Three deliveries are saved, two
 * marked for sync and one not. The listener's query selects DO_SYNC true, so only the first two
 * are looked up. Afterwards each delivery is reloaded to check its last update and stored error,
 * along with the working provider's responses, the finish callback and LAST_FULL_REFRESH.
 */
package de.mirezo.deliveries.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.Database;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.ProviderTest.TestProvider;
import de.mirezo.deliveries.db.Delivery;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import settings.Prefs;
import sql.Query;
import storage.DeliveryStore;

@RunWith(RobolectricTestRunner.class)
public class RefreshTaskTest {

    /**
     * MockWebServer as a JUnit rule starts before the test and shuts down after it.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void fullRefreshStoresLastUpdatedAndTheErrorOfAFailingLookup() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(final RecordedRequest request) {
                // Any path other than /ok gets a 404.
                return request.getPath().equals("/ok") ? new MockResponse().setBody("<p>ok</p>") : new MockResponse().setResponseCode(404);
            }
        });
        final TestProvider working = register("RefreshWorking"), failing = register("RefreshFailing");
        working.url = server.url("/ok").toString();
        failing.url = server.url("/missing").toString();
        final Delivery good = save(working, true), bad = save(failing, true), idle = save(working, false);
        // An array, so the anonymous listener can set the flag.
        final boolean[] finished = {false};

        // The assertions right after the call require run(true) to finish all lookups and the
        // listener callback before it returns.
        new RefreshTask(RuntimeEnvironment.getApplication(), true, false, new RefreshTask.Listener() {
            @Override
            public Query createRefreshQuery() {
                return DeliveryStore.query(Delivery.DO_SYNC.eq(true));
            }

            @Override
            public void onRefreshFinished(final Context context) {
                finished[0] = true;
            }

            @Override
            public void onDataLoaded(final boolean isRefresh, final Object data) {
            }

            @Override
            public void onDataError(final boolean isRefresh, final String errorMessage) {
            }
        }).run(true);

        assertNotNull(reload(good).getLastUpdated());
        assertNull(reload(good).getError());
        assertNotNull(reload(bad).getLastUpdated());
        // The failing lookup still sets the last update, and the error stored on the delivery is
        // the URL that gave 404.
        assertEquals(failing.url, reload(bad).getError());
        assertNull(reload(idle).getLastUpdated());
        // One response for the working provider shows that good was looked up and idle was not.
        assertEquals(1, working.responses.size());
        assertTrue(finished[0]);
        assertTrue(Prefs.getPreferences().getLong("LAST_FULL_REFRESH", 0) > 0);
    }

    private static TestProvider register(final String name) {
        final TestProvider provider = new TestProvider(name, name.hashCode());
        // initProviders runs before the put, so the test provider is added to the map it builds.
        // Its name is what a saved delivery's provider code resolves through, and the name's hash
        // is the second constructor argument.
        Provider.initProviders();
        Provider.providersByName.put(name, provider);
        return provider;
    }

    private static Delivery save(final Provider provider, final boolean active) {
        final Delivery delivery = new Delivery();
        delivery.set(Delivery.TRACKING_ID, "RT123");
        delivery.set(Delivery.DO_SYNC, active);
        delivery.setProvider(provider);
        Database.INSTANCE.store.save(delivery);
        return delivery;
    }

    private static Delivery reload(final Delivery delivery) {
        return Database.INSTANCE.store.queryFirst(Delivery.class, Delivery.ID.eq(delivery.getId()));
    }
}
