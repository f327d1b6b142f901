/*
 * Drives three captcha-guarded providers through Provider.fetchTracking against a MockWebServer
 * rule, using subclasses that point their URLs, or for LocalCainiao the DNS lookup, at it. With an
 * activity the refresh opens an AlertDialog whose positive button posts the answer and stores the
 * statuses; without one it fails before any request. Async tasks run inline on the test thread,
 * and each test idles the main looper after fetching and after clicking so dialogs appear and
 * queued work completes.
 */
package de.mirezo.deliveries.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import database.Database;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.Status;
import model.ModelValues;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import sql.Query;
import tasks.ParseCallback;
import util.Broadcasts;

/**
 * FlytExp's captcha: a refresh loads the tracking page, then asks for the code of its validation
 * image; the code typed in is posted with the order id. Cainiao's and PostTW's captchas follow.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * FlytExp with its two pages on the local server.
     */
    public static class LocalFlytExp extends FlytExp {
        /**
         * The server's root URL ending in a slash, so appending gives paths like
         * /LogisticsTracking.
         */
        private final String base;

        LocalFlytExp(final String base) {
            this.base = base;
            this.name = "FlytExpLocal";
        }

        @Override
        public String getUrl(final Delivery delivery, final int position, final String language) {
            // The answer is posted to this URL after the tracking page from getUrlDefault has been
            // loaded.
            return base + "GetTrackingInformation";
        }

        @Override
        public String getUrlDefault(final Delivery delivery, final int position) {
            return base + "LogisticsTracking";
        }
    }

    /**
     * Cainiao at its own host name, which the client resolves to the local server.
     */
    public static class LocalCainiao extends Cainiao {
        private final MockWebServer server;

        LocalCainiao(final MockWebServer server) {
            this.server = server;
            this.name = "CainiaoLocal";
        }

        @Override
        public String getUrl(final Delivery delivery, final int taxNumber, final String config) {
            // Keeps the real host name, so cookies set for that domain match the request; only the
            // port is the server's.
            return "http://global.cainiao.com:" + server.getPort() + "/detail.htm?mailNoList=" + delivery.getTrackingId();
        }

        @Override
        public void prepareRequest(final OkHttpClient.Builder builder, final Object fingerprint) {
            // Every host name resolves to the server's address, so the request arrives there under
            // its own host name.
            builder.dns(host -> Dns.SYSTEM.lookup(server.getHostName()));
        }
    }

    /**
     * PostTW with its lookup on the local server.
     */
    public static class LocalPostTW extends PostTW {
        private final String base;

        LocalPostTW(final String base) {
            this.base = base;
            this.name = "PostTWLocal";
        }

        @Override
        public String getUrl(final Delivery delivery, final int index, final String language) {
            return base + "EsoafDispatcher";
        }
    }

    private Delivery delivery;

    @Before
    public void saveDelivery() {
        // The update task runs on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The registry is set up first; the local providers are put into providersByName
        // afterwards.
        Provider.initProviders();
        // Made for every test; the other providers' tests save their own delivery besides.
        delivery = save(new LocalFlytExp(server.url("/").toString()), "FX123456789");
    }

    private static Delivery save(final Provider provider, final String trackingId) {
        // Registered under its name, so a lookup by the delivery's provider name finds this
        // instance.
        Provider.providersByName.put(provider.getName(), provider);
        final Delivery delivery = new Delivery();
        delivery.set(Delivery.TRACKING_ID, trackingId);
        delivery.setProvider(provider);
        Database.INSTANCE.store.save(delivery);
        return delivery;
    }

    @Test
    public void foregroundRefreshShowsTheCaptchaAndTheAnswerStoresTheStatuses() throws Exception {
        // The tracking page sets a session cookie and holds the image and the validationCode field
        // that the dialog asks for.
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "SessionId=s42; Path=/")
                .setBody("<form><img src=\"/Home/GetValidateCode\"><input name=\"validationCode\"></form>"));
        server.enqueue(new MockResponse().setBody("{\"datas\":[{\"trackingInfos\":["
                + "{\"trackingTime\":\"2021/3/4 8:00\",\"trackingLocation\":\"Shenzhen\",\"trackingInformation\":\"Shipment received\"},"
                + "{\"trackingTime\":\"2021/3/5 10:15\",\"trackingLocation\":\"Berlin\",\"trackingInformation\":\"Delivered\"}]}]}"));
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Returns true while the answer is still to come; the post and the stored statuses follow
        // the click.
        assertTrue(delivery.getProvider().fetchTracking(delivery, 0, null, false, task(activity)));
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).setText("4711");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("/LogisticsTracking", server.takeRequest().getPath());
        final RecordedRequest post = server.takeRequest();
        // The typed code plus the tracking id as a one-element orderIds array, in a JSON body.
        assertEquals("{\"validationCode\":\"4711\",\"orderIds\":[\"FX123456789\"]}", post.getBody().readUtf8());
        // The page's session reaches the web view of the image and the answer.
        assertEquals("SessionId=s42", CookieManager.getInstance().getCookie(server.url("/Home/GetValidateCode").toString()));
        assertEquals("SessionId=s42", post.getHeader("Cookie"));
        assertEquals("[Shipment received, Delivered]", statuses(delivery).toString());
        final List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The refresh ends by broadcasting CAPTCHA_REFRESH_COMPLETED as the last intent.
        assertEquals(Broadcasts.CAPTCHA_REFRESH_COMPLETED, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void backgroundRefreshFailsWithoutADialog() {
        // Without an activity there is nowhere to show a dialog: fetchTracking returns false, no
        // request is sent and nothing is stored.
        assertFalse(delivery.getProvider().fetchTracking(delivery, 0, null, false, task(null)));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, server.getRequestCount());
        assertTrue(statuses(delivery).isEmpty());
    }

    @Test
    public void cainiaoLookupAfterTheSolvedCaptchaSendsItsCookieAndStoresTheStatuses() throws Exception {
        final Delivery parcel = save(new LocalCainiao(server), "LP00123456789012");
        // HTML-escaped JSON inside the waybill_list_val_box textarea, queued twice for the two
        // lookups that follow the solved check.
        final String reply = "<textarea id=\"waybill_list_val_box\">{&quot;data&quot;:[{&quot;section1&quot;:{&quot;detailList&quot;:"
                + "[{&quot;desc&quot;:&quot;[Shenzhen] Departed&quot;,&quot;time&quot;:&quot;2021-03-04 08:00:00&quot;}]}}]}</textarea>";
        // The first lookup gets only the captcha element, which opens the dialog.
        server.enqueue(new MockResponse().setBody("<div id=\"captcha\"></div>"));
        server.enqueue(new MockResponse().setBody(reply));
        server.enqueue(new MockResponse().setBody(reply));
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(parcel.getProvider().fetchTracking(parcel, 0, null, false, task(activity)));
        shadowOf(Looper.getMainLooper()).idle();
        // The check solved in the dialog's web view.
        CookieManager.getInstance().setCookie("https://global.cainiao.com", "x5sec=solved");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The first lookup goes out before the check is solved and so carries no cookie.
        assertNull(server.takeRequest().getHeader("Cookie"));
        // Robolectric's cookie store gives the cookie for every cainiao.com scope, so it may be sent more than once.
        assertTrue(server.takeRequest().getHeader("Cookie").contains("x5sec=solved"));
        assertTrue(server.takeRequest().getHeader("Cookie").contains("x5sec=solved"));
        // The desc "[Shenzhen] Departed" is stored without its bracketed place, giving "Departed"
        // once trimmed.
        assertEquals("Departed", statuses(parcel).get(0).trim());
    }

    @Test
    public void wrongPostTwAnswerReopensTheCaptchaWithItsNote() throws Exception {
        final Delivery letter = save(new LocalPostTW(server.url("/").toString()), "RR123456789TW");
        // The one reply the lookup gets, a failed captcha check.
        server.enqueue(new MockResponse().setBody("[{\"body\":{\"cptCheck\":false}}]"));
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(letter.getProvider().fetchTracking(letter, 0, null, false, task(activity)));
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(first).getView()).getChildAt(1)).setText("wrong");
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(server.takeRequest().getBody().readUtf8().contains("\"captcha\":\"wrong\""));
        // A failed check opens a new dialog and shows the captcha note as a toast.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.ProviderSpinnerCaptchaNote), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Only carries the context and the activity, null for a background refresh; its own background
     * work does nothing.
     */
    private static ParseCallback<Object, Object, Object> task(final Activity activity) {
        return new ParseCallback<Object, Object, Object>(RuntimeEnvironment.getApplication(), activity) {
            @Override
            protected Object doInBackground(final Object... objects) {
                return null;
            }
        };
    }

    /**
     * Status texts of one delivery ordered by DATE, empty when it has none.
     */
    private static List<String> statuses(final Delivery delivery) {
        final List<String> texts = new ArrayList<>();
        try (ModelValues<Status> rows = Database.INSTANCE.store.query(Status.class, new Query().where(Status.DELIVERY.eq(delivery.getId())).orderBy(Status.DATE, false))) {
            while (rows.moveToNext()) texts.add(new Status(rows).getText());
        }
        return texts;
    }
}
