/*
 * Checks the provider registry: lookup by name and id, aliases, reading a DPD code out of a
 * scanned string, and a provider whose lookup is not allowed.
 */
package de.mirezo.deliveries.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import database.Database;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.tasks.RefreshTask;
import sql.Query;

@RunWith(RobolectricTestRunner.class)
public class RegistryTest {

    @Test
    public void registryHoldsEveryProviderOnceAndResolvesIt() {
        // initProviders of the first commit creates 413 providers, each of its own class.
        assertEquals(413, Provider.getProviders(false).size());
        // Holds the classes seen so far; a second provider of the same class fails with that
        // class's simple name.
        final Set<Class<?>> classes = new HashSet<>();
        for (final Provider provider : Provider.getProviders(false)) {
            assertTrue(provider.getClass().getSimpleName(), classes.add(provider.getClass()));
            assertSame(provider, Provider.forName(provider.getName()));
            // Name and id both resolve to the same instance that the registry lists.
            assertSame(provider, Provider.forId(provider.getId()));
        }
    }

    @Test
    public void aliasesResolveToTheirProviders() {
        assertEquals(R.string.DPD, Provider.forName("DPDDetailed").getId());
        assertEquals(R.string.DirectLink, Provider.forName("Direct Link US").getId());
        assertEquals(R.string.RoyalMail, Provider.forName("RoyalMailDetailed").getId());
        // Packpin resolves to the Unknown provider.
        assertEquals(R.string.Unknown, Provider.forName("Packpin").getId());
        assertEquals(R.string.GLS, Provider.forName("GLS.cz").getId());
        assertEquals(R.string.GLS, Provider.forName("GLS.ro").getId());
        // Prestige resolves to LaserShip.
        assertEquals(R.string.LaserShip, Provider.forName("Prestige").getId());
    }

    @Test
    public void sanitizeIdReadsTheDpdCode() {
        final Delivery delivery = new Delivery();
        // The prefix and the six trailing characters are dropped and the middle code is returned.
        // As a side effect, the delivery is set to DPD.
        assertEquals("01505012345678", Provider.sanitizeId(delivery, "%0007045" + "01505012345678" + "101276"));
        assertSame(Provider.forId(R.string.DPD), delivery.getProvider());
    }

    @Test
    public void notTrackedProviderIsNotLookedUpAndGivesItsPage() {
        final Provider dhl = Provider.forId(R.string.DHL);
        final Delivery delivery = new Delivery();
        delivery.set(Delivery.TRACKING_ID, "00340434161094042557");
        delivery.setProvider(dhl);
        // Saved so that the refresh query below can find it.
        Database.INSTANCE.store.save(delivery);
        // Checked first, so that a failing provider never reaches the network below.
        assertFalse(dhl.isLookupAllowed(delivery, 0));

        // An array, so the anonymous listener can set it.
        final boolean[] loaded = {false};
        new RefreshTask(RuntimeEnvironment.getApplication(), false, false, new RefreshTask.Listener() {
            @Override
            public Query createRefreshQuery() {
                // The refresh covers only this delivery.
                return new Query().where(Delivery.ID.eq(delivery.getId()));
            }

            @Override
            public void onRefreshFinished(final Context context) {
            }

            @Override
            public void onDataLoaded(final boolean isRefresh, final Object data) {
                loaded[0] = true;
            }

            @Override
            public void onDataError(final boolean isRefresh, final String errorMessage) {
            }
        }).run(true);

        assertTrue(loaded[0]);
        assertNull(Database.INSTANCE.store.queryFirst(Delivery.class, Delivery.ID.eq(delivery.getId())).getError());
        // No error and no status were stored, because the lookup never ran.
        assertNull(Database.INSTANCE.store.queryFirst(Status.class, Status.DELIVERY.eq(delivery.getId())));
        // The provider's page for the tracking id is still built, with the id as the piececode
        // parameter.
        assertEquals("https://www.dhl.de/en/privatkunden/pakete-empfangen/verfolgen.html?piececode=00340434161094042557",
                dhl.getUrlDefault(delivery, 0));
    }
}
