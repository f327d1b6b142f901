/*
 * Covers Provider's detection from pasted text, fetching through a mock web server, status
 * de-duplication, favorite partitioning and sort order. TestProvider returns URLs the test sets
 * and records each reply body instead of parsing it. task() supplies the minimal ParseCallback
 * that fetchTracking needs.
 */
package de.mirezo.deliveries.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import database.Database;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.providers.Sendle;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import settings.Prefs;
import tasks.ParseCallback;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * A provider whose lookup URLs are set by the test; it keeps the bodies it is given.
     */
    public static class TestProvider extends Provider {
        /**
         * Returned unchanged by the URL getters and null until a test sets them.
         */
        public String url, altUrl, redirectUrl;
        /**
         * The bodies passed to onResponse, in call order.
         */
        public final List<String> responses = new ArrayList<>();
        private final int id;

        public TestProvider(final String name, final int id) {
            this.name = name;
            this.displayName = name;
            this.id = id;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public int getBackgroundColorId() {
            return android.R.color.black;
        }

        @Override
        public int getTextColorId() {
            return android.R.color.white;
        }

        @Override
        public String getUrl(final Delivery delivery, final int num, final String id) {
            return url;
        }

        @Override
        public String getAltUrl(final Delivery delivery, final int num, final String id) {
            return altUrl;
        }

        @Override
        public String getRedirectUrl(final Delivery delivery, final int num) {
            return redirectUrl;
        }

        @Override
        public void onResponse(final String result, final Delivery delivery, final int i, final ParseCallback<?, ?, ?> listener) {
            // Only records the body, so a test can see which replies were handed on.
            responses.add(result);
        }
    }

    /**
     * A ParseCallback on the application context whose background work does nothing; it stands in
     * for the task argument of fetchTracking.
     */
    public static ParseCallback<Object, Object, Object> task() {
        return new ParseCallback<Object, Object, Object>(RuntimeEnvironment.getApplication(), null) {
            @Override
            protected Object doInBackground(final Object... objects) {
                return null;
            }
        };
    }

    /**
     * A fresh MockWebServer is started before each test and shut down after it.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void detectFromTextFindsTheProviderOfALinkOrTakesTheTextAsId() {
        final Delivery linked = new Delivery();
        Provider.detectFromText(linked, "Your parcel: https://track.sendle.com/tracking?ref=SNPT5ZKQ");
        assertTrue(linked.getProvider() instanceof Sendle);
        // The id is taken from the ref parameter of the Sendle link.
        assertEquals("SNPT5ZKQ", linked.getTrackingId());

        final Delivery plain = new Delivery();
        Provider.detectFromText(plain, "JD0002212345");
        // With no known link, the whole text becomes the tracking id.
        assertEquals("JD0002212345", plain.getTrackingId());
    }

    @Test
    public void fetchTrackingHandsTheReplyToOnResponseAndRetriesAnEmptyOneWithTheAltUrl() throws Exception {
        final TestProvider provider = new TestProvider("Test", 1);
        provider.url = server.url("/track").toString();
        provider.altUrl = server.url("/alt").toString();
        server.enqueue(new MockResponse().setBody("<p>first</p>"));
        server.enqueue(new MockResponse().setBody(""));
        // The three replies are served in the order they were queued.
        server.enqueue(new MockResponse().setBody("<p>alt</p>"));
        final Delivery delivery = new Delivery();

        assertTrue(provider.fetchTracking(delivery, 0, null, false, task()));
        // The second lookup gets the empty body from /track and then retries at /alt.
        assertTrue(provider.fetchTracking(delivery, 0, null, false, task()));

        // The empty body was not handed to onResponse.
        assertEquals(Arrays.asList("<p>first</p>", "<p>alt</p>"), provider.responses);
        assertEquals("/track", server.takeRequest().getPath());
        assertEquals("/track", server.takeRequest().getPath());
        assertEquals("/alt", server.takeRequest().getPath());
    }

    @Test
    public void fetchTrackingStoresARedirectUrlAsErrorWithoutFetching() {
        final TestProvider provider = new TestProvider("Test", 1);
        provider.url = server.url("/track").toString();
        provider.redirectUrl = "Sign in to the account first";
        final Delivery delivery = new Delivery();

        // A redirect URL makes fetchTracking return false without fetching.
        assertFalse(provider.fetchTracking(delivery, 0, null, false, task()));

        final Delivery saved = Database.INSTANCE.store.queryFirst(Delivery.class, Delivery.ID.eq(delivery.getId()));
        // The redirect text itself is saved as the delivery's error.
        assertEquals("Sign in to the account first", saved.getError());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void addStatusStoresTheSameStatusOnce() {
        final TestProvider provider = new TestProvider("Test", 1);
        final Date date = new Date(1551700800000L);
        assertTrue(provider.addStatusParams(date, "Delivered", "Sydney", 5L, 0, false, false));
        // Same date, text, location and delivery as before, so it is not stored and false is
        // returned.
        assertFalse(provider.addStatusParams(date, "Delivered", "Sydney", 5L, 0, false, false));
        // A different location counts as a new status.
        assertTrue(provider.addStatusParams(date, "Delivered", "Melbourne", 5L, 0, false, false));
        assertEquals(2, Database.INSTANCE.store.count(Status.class, Status.DELIVERY.eq(5L)));
    }

    @Test
    public void partitionProvidersSplitsFavoritesOnlyInFavoriteMode() {
        final Provider unknown = Provider.forId(R.string.Unknown), sendle = Provider.forId(R.string.Sendle);
        final List<Provider> all = Arrays.asList(unknown, sendle);
        // Marks Sendle as not a favorite through its PROVIDER_ preference key.
        Prefs.getPreferences().edit().putBoolean(sendle.getPreferenceKey("PROVIDER_"), false).commit();

        List<List<Provider>> lists = Provider.partitionProviders(all, null, true, false, true);
        assertEquals(Collections.singletonList(unknown), lists.get(0));
        // Before PROVIDER_FAVORITE_MODE is set, the favorite Unknown is in the first list and
        // Sendle in the second.
        assertEquals(Collections.singletonList(sendle), lists.get(1));

        Prefs.getPreferences().edit().putBoolean("PROVIDER_FAVORITE_MODE", false).commit();
        lists = Provider.partitionProviders(all, null, true, false, true);
        assertEquals(Collections.emptyList(), lists.get(0));
        // With the mode off, the first list is empty, the second holds only the favorite Unknown,
        // and Sendle is dropped.
        assertEquals(Collections.singletonList(unknown), lists.get(1));
        // The selected provider stays visible although it is no favorite.
        assertEquals(all, Provider.partitionProviders(all, sendle, true, false, true).get(1));
    }

    @Test
    public void registrySortPutsUnknownFirstThenDisplayNames() {
        // Clears usage sorting so that only the name order and the Unknown rule decide.
        Provider.sortByUsage = null;
        final Provider unknown = Provider.forId(R.string.Unknown), sendle = Provider.forId(R.string.Sendle);
        final Provider aardvark = new TestProvider("Aardvark", 1), zulu = new TestProvider("Zulu", 2);
        final List<Provider> list = new ArrayList<>(Arrays.asList(zulu, sendle, aardvark, unknown));

        Collections.sort(list);

        // Unknown comes first although its name would not sort first; the others follow by display
        // name.
        assertEquals(Arrays.asList(unknown, aardvark, sendle, zulu), list);
        // The registry list also starts with Unknown.
        assertSame(unknown, Provider.getProviders(true).get(0));
    }
}
