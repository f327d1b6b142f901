package de.mirezo.deliveries.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import database.Database;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;
import model.ModelValues;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import sql.Query;
import tasks.ParseCallback;
import util.Broadcasts;

/**
 * FlytExp's captcha: a refresh loads the tracking page, then asks for the code of its validation
 * image; the code typed in is posted with the order id.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * FlytExp with its two pages on the local server.
     */
    public static class LocalFlytExp extends FlytExp {
        private final String base;

        LocalFlytExp(final String base) {
            this.base = base;
            this.name = "FlytExpLocal";
        }

        @Override
        public String getUrl(final Delivery delivery, final int position, final String language) {
            return base + "GetTrackingInformation";
        }

        @Override
        public String getUrlDefault(final Delivery delivery, final int position) {
            return base + "LogisticsTracking";
        }
    }

    private Delivery delivery;

    @Before
    public void saveDelivery() {
        // The update task runs on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final Provider provider = new LocalFlytExp(server.url("/").toString());
        Provider.initProviders();
        Provider.providersByName.put(provider.getName(), provider);
        delivery = new Delivery();
        delivery.set(Delivery.TRACKING_ID, "FX123456789");
        delivery.setProvider(provider);
        Database.INSTANCE.store.save(delivery);
    }

    @Test
    public void foregroundRefreshShowsTheCaptchaAndTheAnswerStoresTheStatuses() throws Exception {
        server.enqueue(new MockResponse().setBody("<form><img src=\"/Home/GetValidateCode\"><input name=\"validationCode\"></form>"));
        server.enqueue(new MockResponse().setBody("{\"datas\":[{\"trackingInfos\":["
                + "{\"trackingTime\":\"2021/3/4 8:00\",\"trackingLocation\":\"Shenzhen\",\"trackingInformation\":\"Shipment received\"},"
                + "{\"trackingTime\":\"2021/3/5 10:15\",\"trackingLocation\":\"Berlin\",\"trackingInformation\":\"Delivered\"}]}]}"));
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(delivery.getProvider().fetchTracking(delivery, 0, null, false, task(activity)));
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).setText("4711");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("/LogisticsTracking", server.takeRequest().getPath());
        final RecordedRequest post = server.takeRequest();
        assertEquals("{\"validationCode\":\"4711\",\"orderIds\":[\"FX123456789\"]}", post.getBody().readUtf8());
        assertEquals("[Shipment received, Delivered]", statuses().toString());
        final List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(Broadcasts.CAPTCHA_REFRESH_COMPLETED, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void backgroundRefreshFailsWithoutADialog() {
        assertFalse(delivery.getProvider().fetchTracking(delivery, 0, null, false, task(null)));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, server.getRequestCount());
        assertTrue(statuses().isEmpty());
    }

    private static ParseCallback<Object, Object, Object> task(final Activity activity) {
        return new ParseCallback<Object, Object, Object>(RuntimeEnvironment.getApplication(), activity) {
            @Override
            protected Object doInBackground(final Object... objects) {
                return null;
            }
        };
    }

    private List<String> statuses() {
        final List<String> texts = new ArrayList<>();
        try (ModelValues<Status> rows = Database.INSTANCE.store.query(Status.class, new Query().where(Status.DELIVERY.eq(delivery.getId())).orderBy(Status.DATE, false))) {
            while (rows.moveToNext()) texts.add(new Status(rows).getText());
        }
        return texts;
    }
}
