package de.mirezo.deliveries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import database.Database;
import de.mirezo.deliveries.adapters.ProviderAdapter;
import de.mirezo.deliveries.data.ProviderTest.TestProvider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.ui.DisablingViewPager;
import storage.StatusFactory;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private final List<Runnable> refreshes = new ArrayList<>();

    @Before
    public void holdRefreshes() {
        // Refresh tasks are only queued, never run, so no test reaches a carrier's host.
        ShadowPausedAsyncTask.overrideExecutor(refreshes::add);
    }

    @Test
    public void addingAPastedLinkSavesAnActiveDeliveryWithTheDetectedProvider() {
        final AlertDialog dialog = openAddDialog();
        ((EditText) dialog.findViewById(R.id.trackingText)).setText("Your parcel: https://track.sendle.com/tracking?ref=SNDLTEST1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        final Delivery saved = Database.INSTANCE.store.queryFirst(Delivery.class, Delivery.TRACKING_ID.eq("SNDLTEST1"));
        assertEquals("Sendle", saved.getProviderCode());
        assertTrue(saved.getDoSync());
        assertEquals(1, refreshes.size());
    }

    @Test
    public void providerFilterListsPrefixMatchesFirstAndHeadersOnlyForSeveralSections() {
        final AlertDialog dialog = openAddDialog();
        final ProviderAdapter adapter = (ProviderAdapter) ((RecyclerView) dialog.findViewById(R.id.providerList)).getAdapter();
        final EditText filter = dialog.findViewById(R.id.providerFilter);

        // Only the suggestions match: no headers.
        adapter.providers = Arrays.asList(new TestProvider("Parcel Qwv", 9001), new TestProvider("Qwv Parcel", 9002));
        filter.setText("qwv");
        assertEquals("[Qwv Parcel, Parcel Qwv]", rows(adapter));

        // The detected provider is suggested and also among the favourites: two headed sections.
        ((EditText) dialog.findViewById(R.id.trackingText)).setText("https://track.sendle.com/tracking?ref=SNDLTEST1");
        filter.setText("sendle");
        assertEquals("[(Suggestions), Sendle, (Favorites), Sendle]", rows(adapter));
    }

    @Test
    public void detailsPageListsTheStatusesOfTheChosenDelivery() {
        save("CHOSEN1", "arrived at depot", "out for delivery");
        save("OTHER1", "elsewhere");
        final LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        // Newest first: the chosen delivery is the second row.
        final ListView list = activity.findViewById(R.id.list);
        list.performItemClick(null, 1, 0);

        assertEquals(1, ((DisablingViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        final ListView statuses = activity.findViewById(R.id.statusList);
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < statuses.getCount(); i++) texts.add(statuses.getItemAtPosition(i).toString().split("\n")[1]);
        assertEquals("[Out for delivery, Arrived at depot]", texts.toString());
    }

    private static AlertDialog openAddDialog() {
        final LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String rows(final ProviderAdapter adapter) {
        final List<String> rows = new ArrayList<>();
        for (final ProviderAdapter.ListItem item : adapter.items) {
            if (item.title != null) rows.add("(" + item.title + ")");
            else if (!(item.provider instanceof ProviderAdapter.ProviderDescription)) rows.add(item.provider.getDisplayName());
        }
        return rows.toString();
    }

    private static void save(final String trackingId, final String... statuses) {
        final Delivery delivery = new Delivery();
        delivery.set(Delivery.TRACKING_ID, trackingId);
        Database.INSTANCE.store.save(delivery);
        for (int i = 0; i < statuses.length; i++) {
            Database.INSTANCE.store.save(StatusFactory.create(delivery.getId(), new Date(1500000000000L + i * 3600000L), statuses[i], null, 0));
        }
    }
}
