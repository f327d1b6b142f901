/*
 * Drives the launch activity's add dialog, provider list, details page and background refresh
 * under Robolectric. Each test opens a fresh activity and works its views as a user would. It then
 * idles the main looper so that posted work has run before the database or shadows are checked.
 * Refreshes that the activity starts are caught in a list rather than run, so the tests count them
 * instead of fetching.
 */
package de.mirezo.deliveries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import database.Database;
import de.mirezo.deliveries.adapters.ProviderAdapter;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.ProviderTest.TestProvider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.service.RefreshService;
import de.mirezo.deliveries.ui.CustomTabsURLSpan;
import de.mirezo.deliveries.ui.DisablingViewPager;
import storage.StatusFactory;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * Every runnable a paused AsyncTask would execute, in order; its size is the number of
     * refreshes started.
     */
    private final List<Runnable> refreshes = new ArrayList<>();
    /**
     * Set by openAddDialog; used where a test calls the activity directly.
     */
    private LaunchActivity activity;

    @Before
    public void holdRefreshes() {
        // Refresh tasks are only queued, never run, so no test reaches a carrier's host.
        ShadowPausedAsyncTask.overrideExecutor(refreshes::add);
    }

    @Test
    public void addingAPastedLinkSavesAnActiveDeliveryWithTheDetectedProvider() {
        final AlertDialog dialog = openAddDialog();
        ((EditText) dialog.findViewById(R.id.trackingText)).setText("Your parcel: https://track.sendle.com/tracking?ref=SNDLTEST1");
        // Pressing OK saves the delivery; the idle below runs whatever that posted before the
        // database is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        final Delivery saved = Database.INSTANCE.store.queryFirst(Delivery.class, Delivery.TRACKING_ID.eq("SNDLTEST1"));
        assertEquals("Sendle", saved.getProviderCode());
        assertTrue(saved.getDoSync());
        // Exactly one refresh was queued, for the new delivery.
        assertEquals(1, refreshes.size());
    }

    @Test
    public void pastedLinkKeepsTheFieldsItGaveAndATypedPostCodeIsSaved() {
        final AlertDialog dialog = openAddDialog();
        ((EditText) dialog.findViewById(R.id.trackingText)).setText("https://www.dicom.com/en/freight/load-tracking/DCMF123?division=DicomFreight");
        ((EditText) dialog.findViewById(R.id.postCode)).setText("H2X 1Y4");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        final Delivery saved = Database.INSTANCE.store.queryFirst(Delivery.class, Delivery.TRACKING_ID.eq("DCMF123"));
        // The division parameter from the link is kept in the comment, in the form the provider
        // stores it.
        assertEquals("DIVISION=freight", saved.getComment());
        // A post code typed beside a pasted link is saved as well.
        assertEquals("H2X 1Y4", saved.getPostCode());
    }

    @Test
    public void orderThatTheProviderCannotTrackShowsItsMessageAndIsNotSaved() {
        final AlertDialog dialog = openAddDialog();
        ((EditText) dialog.findViewById(R.id.trackingText)).setText("12-34567-89012");
        // Picks eBay after the text is entered, as choosing it in the provider list would.
        activity.onProviderSwitched(Provider.forId(R.string.Ebay));
        // The login without a token: no account of it is stored.
        final ViewGroup fields = dialog.findViewById(R.id.extraFields);
        ((EditText) fields.getChildAt(fields.getChildCount() - 2)).setText("buyer1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.EbayAccountNotFound), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Database.INSTANCE.store.count(Delivery.class, Delivery.TRACKING_ID.eq("12-34567-89012")));
        // Neither a row nor a queued refresh exists for the rejected order.
        assertTrue(refreshes.isEmpty());
    }

    @Test
    public void addingADeliveryArmsTheBackgroundRefresh() {
        // The service keeps the first context of the process in a static.
        ReflectionHelpers.setStaticField(RefreshService.class, "appContext", null);
        final AlertDialog dialog = openAddDialog();
        final Application app = RuntimeEnvironment.getApplication();
        final AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The start at launch finds nothing active and arms nothing.
        runStartedService(app);
        // Nothing is active yet, so no alarm is set.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        ((EditText) dialog.findViewById(R.id.trackingText)).setText("ALARM1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The add started the service again; this run finds the new active delivery and arms the
        // alarm.
        runStartedService(app);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void providerFilterListsPrefixMatchesFirstAndHeadersOnlyForSeveralSections() {
        final AlertDialog dialog = openAddDialog();
        final ProviderAdapter adapter = (ProviderAdapter) ((RecyclerView) dialog.findViewById(R.id.providerList)).getAdapter();
        final EditText filter = dialog.findViewById(R.id.providerFilter);

        // Only the suggestions match: no headers.
        adapter.providers = Arrays.asList(new TestProvider("Parcel Qwv", 9001), new TestProvider("Qwv Parcel", 9002));
        filter.setText("qwv");
        // Qwv Parcel starts with the filter and so comes before Parcel Qwv, although it was given
        // second.
        assertEquals("[Qwv Parcel, Parcel Qwv]", rows(adapter));

        // The detected provider is suggested and also among the favourites: two headed sections.
        ((EditText) dialog.findViewById(R.id.trackingText)).setText("https://track.sendle.com/tracking?ref=SNDLTEST1");
        filter.setText("sendle");
        assertEquals("[(Suggestions), Sendle, (Favorites), Sendle]", rows(adapter));
    }

    @Test
    public void tapOnAProviderRowBeforeTheFilteredListIsLaidOutIsIgnored() {
        final AlertDialog dialog = openAddDialog();
        final RecyclerView list = dialog.findViewById(R.id.providerList);
        RecyclerView.ViewHolder row = null;
        // Takes the first provider row among positions 0 to 2; positions before it may hold
        // headers.
        for (int i = 0; i < 3 && !(row instanceof ProviderAdapter.ProviderViewHolder); i++) row = list.findViewHolderForAdapterPosition(i);
        ((EditText) dialog.findViewById(R.id.providerFilter)).setText("s");

        // Changing the filter leaves the old row without an adapter position until the list is
        // laid out again.
        assertEquals(RecyclerView.NO_POSITION, row.getAdapterPosition());
        ((ProviderAdapter.ProviderViewHolder) row).container.performClick();
        // The click was ignored, so no provider note was shown.
        assertEquals("", ((TextView) dialog.findViewById(R.id.providerNote)).getText().toString());
    }

    @Test
    public void detailsPageListsTheStatusesOfTheChosenDelivery() {
        // Each status is saved one hour after the one before it, so out for delivery is the
        // newest.
        save("CHOSEN1", "arrived at depot", "out for delivery");
        save("OTHER1", "elsewhere");
        final LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        // Newest first: the chosen delivery is the second row.
        final ListView list = activity.findViewById(R.id.list);
        list.performItemClick(null, 1, 0);

        assertEquals(1, ((DisablingViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        final ListView statuses = activity.findViewById(R.id.statusList);
        final List<String> texts = new ArrayList<>();
        // The status text is the second line of each item's text.
        for (int i = 0; i < statuses.getCount(); i++) texts.add(statuses.getItemAtPosition(i).toString().split("\n")[1]);
        // The newest status comes first, and both start with a capital.
        assertEquals("[Out for delivery, Arrived at depot]", texts.toString());
    }

    @Test
    public void storedLookupErrorShowsOnItsRowAndAsALinkOnItsDetailsPage() {
        final Delivery failed = save("FAILED1");
        failed.set(Delivery.ERROR, "https://carrier.example/track?id=FAILED1");
        // The error is set after the first save and saved again, so the activity reads it from the
        // database.
        Database.INSTANCE.store.save(failed);
        final LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        final ListView list = activity.findViewById(R.id.list);
        final TextView row = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2);
        assertEquals("https://carrier.example/track?id=FAILED1", row.getText().toString());
        list.performItemClick(null, 0, 0);
        final Spanned line = (Spanned) ((ListView) activity.findViewById(R.id.statusList)).getItemAtPosition(0);
        assertEquals("https://carrier.example/track?id=FAILED1", line.toString());
        // The error line carries exactly one link span.
        assertEquals(1, line.getSpans(0, line.length(), CustomTabsURLSpan.class).length);
    }

    /**
     * Runs the refresh service that the app started: its work on the worker thread, then its end,
     * which arms the next alarm when something is active.
     */
    private static void runStartedService(final Application app) {
        // Takes the next started service intent off the queue; it must be for RefreshService.
        final Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RefreshService.class.getName(), start.getComponent().getClassName());
        final ServiceController<RefreshService> service = Robolectric.buildService(RefreshService.class, start).create();
        // onHandleIntent is called directly through reflection, so the worker's work finishes on
        // the test thread before destroy.
        ReflectionHelpers.callInstanceMethod(service.get(), "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, start));
        service.destroy();
    }

    private AlertDialog openAddDialog() {
        // Each call replaces the activity field with a new activity, then clicks the add button
        // and idles so the dialog is up.
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String rows(final ProviderAdapter adapter) {
        final List<String> rows = new ArrayList<>();
        for (final ProviderAdapter.ListItem item : adapter.items) {
            // Section headers print as their title in parentheses. Provider description items are
            // left out; every other item prints its display name.
            if (item.title != null) rows.add("(" + item.title + ")");
            else if (!(item.provider instanceof ProviderAdapter.ProviderDescription)) rows.add(item.provider.getDisplayName());
        }
        return rows.toString();
    }

    private static Delivery save(final String trackingId, final String... statuses) {
        final Delivery delivery = new Delivery();
        delivery.set(Delivery.TRACKING_ID, trackingId);
        Database.INSTANCE.store.save(delivery);
        for (int i = 0; i < statuses.length; i++) {
            // Times start at a fixed instant and step 3600000 ms apart, so status i is i hours
            // after the first.
            Database.INSTANCE.store.save(StatusFactory.create(delivery.getId(), new Date(1500000000000L + i * 3600000L), statuses[i], null, 0));
        }
        return delivery;
    }
}
