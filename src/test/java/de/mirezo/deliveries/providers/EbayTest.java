/*
 * Checks the eBay provider against saved deliveries and stored accounts. It covers order replies
 * that become child deliveries and statuses, an auth failure that flags the account for relogin, a
 * missing account, token encryption with the request header, and the add dialog. Each test saves a
 * Delivery whose LOGIN_EMAIL names the account. It then drives ebay directly, or through
 * LaunchActivity for the dialog. Accounts live in AccountStore's singleton and are persisted to
 * the EXTERNAL_ACCOUNTS preference, so the store is emptied before every test. Replies are
 * hand-written XML passed to onResponse with ProviderTest's task.
 */
package de.mirezo.deliveries.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import database.Database;
import de.mirezo.deliveries.LaunchActivity;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.AccountStore;
import de.mirezo.deliveries.data.EbayAccount;
import de.mirezo.deliveries.data.ExternalAccount;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.ProviderTest;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryChild;
import de.mirezo.deliveries.db.Status;
import helpers.ResourceText;
import helpers.SecretUtils;
import model.ModelValues;
import okhttp3.Request;
import settings.Prefs;
import sql.Query;

@RunWith(RobolectricTestRunner.class)
public class EbayTest {

    /**
     * JUnit creates a new test object for each test, so every test gets its own provider instance.
     */
    private final Ebay ebay = new Ebay();

    @Before
    public void clearAccounts() {
        // AccountStore is reached through a singleton that can outlive a single test, so every
        // account is removed first. Otherwise a login such as buyer1 added by one test would be
        // found by another.
        for (final ExternalAccount account : AccountStore.getInstance().list()) AccountStore.getInstance().remove(account);
    }

    /**
     * Saves an eBay delivery with a fixed order number and the given login. The login is what ties
     * it to an account, and saving gives it the id that statuses and children are later queried
     * by.
     */
    private Delivery order(final String login) {
        final Delivery delivery = new Delivery();
        delivery.set(Delivery.TRACKING_ID, "12-34567-89012");
        delivery.set(Delivery.LOGIN_EMAIL, login);
        delivery.setProvider(ebay);
        Database.INSTANCE.store.save(delivery);
        return delivery;
    }

    private EbayAccount addAccount(final String login, final String token) throws JSONException {
        // The token goes through SecretUtils.encrypt with a null second argument, the same one the
        // decrypt check below uses. The store is then persisted with save.
        final EbayAccount account = new EbayAccount(ebay.getName(), login, SecretUtils.encrypt(token, null), null);
        AccountStore.getInstance().add(account).save();
        return account;
    }

    @Test
    public void orderReplyAddsChildDeliveriesAndFurtherTrackingStatuses() {
        final Delivery delivery = order("buyer1");
        // One order carries two shipments: a Colissimo number and a DHL number.
        ebay.onResponse("<GetOrdersResponse><Ack>Success</Ack><OrderArray><Order><ShippingDetails>"
                + "<ShipmentTrackingDetails><ShippingCarrierUsed>Colissimo</ShippingCarrierUsed><ShipmentTrackingNumber>6A12345678901</ShipmentTrackingNumber></ShipmentTrackingDetails>"
                + "<ShipmentTrackingDetails><ShippingCarrierUsed>DHL</ShippingCarrierUsed><ShipmentTrackingNumber>00340434161234567890</ShipmentTrackingNumber></ShipmentTrackingDetails>"
                + "</ShippingDetails></Order></OrderArray></GetOrdersResponse>", delivery, 0, ProviderTest.task());

        final List<String> children = new ArrayList<>();
        // Children are read back by the delivery's id and rendered as provider plus tracking id.
        try (ModelValues<DeliveryChild> rows = Database.INSTANCE.store.query(DeliveryChild.class, new Query().where(DeliveryChild.DELIVERY.eq(delivery.getId())))) {
            while (rows.moveToNext()) {
                final DeliveryChild child = new DeliveryChild(rows);
                children.add(child.getProvider() + " " + child.getTrackingId());
            }
        }
        // DHL is not tracked in the app, so it gets no child.
        assertEquals("[Colissimo 6A12345678901]", children.toString());

        final List<String> statuses = new ArrayList<>();
        // Unlike children, both shipments get a status. The DHL text ends with "not natively
        // supported", while only Colissimo got a child above.
        try (ModelValues<Status> rows = Database.INSTANCE.store.query(Status.class, new Query().where(Status.DELIVERY.eq(delivery.getId())).orderBy(Status.DATE, false))) {
            while (rows.moveToNext()) statuses.add(new Status(rows).getText());
        }
        assertEquals("[Further tracking information found\nTracking number: 6A12345678901, Provider: Colissimo, "
                + "Further tracking information found\nTracking number: 00340434161234567890, Provider: DHL (not natively supported)]", statuses.toString());
    }

    @Test
    public void authErrorMarksAccountForReloginAndNextRefreshShowsIt() throws JSONException {
        final EbayAccount account = addAccount("buyer1", "token-1");
        final Delivery delivery = order("buyer1");
        // While the account is still usable, the delivery needs no redirect.
        assertNull(ebay.getRedirectUrl(delivery, 0));

        // An Ack of Failure with error code 932. The expected error is the ShortMessage followed
        // by the code in parentheses.
        ebay.onResponse("<GetOrdersResponse><Ack>Failure</Ack><Errors><ShortMessage>Auth token is hard expired.</ShortMessage>"
                + "<ErrorCode>932</ErrorCode></Errors></GetOrdersResponse>", delivery, 0, ProviderTest.task());
        assertEquals("Auth token is hard expired. (932)", delivery.getError());
        assertTrue(account.isReloginRequired());
        // The relogin flag is set on the in-memory account and also persisted: the stored JSON
        // carries it as key r with value true.
        assertTrue(Prefs.getPreferences().getString("EXTERNAL_ACCOUNTS", "").contains("\"r\":true"));

        // The next lookup does not go out. fetchTracking returns false and replaces the error with
        // the relogin message that names the provider.
        assertFalse(ebay.fetchTracking(delivery, 0, delivery.getTrackingId(), false, ProviderTest.task()));
        assertEquals(ResourceText.getString(R.string.ErrorSyncReloginRequired, ebay.getName()), delivery.getError());
    }

    @Test
    public void missingAccountShowsAccountNotFound() {
        final Delivery delivery = order("nobody");
        assertFalse(ebay.fetchTracking(delivery, 0, delivery.getTrackingId(), false, ProviderTest.task()));
        assertEquals(ResourceText.getString(R.string.EbayAccountNotFound), delivery.getError());
        // No account has the login nobody. fetchTracking fails with EbayAccountNotFound, and
        // getExtraParam with a null first argument gives the same text for that login.
        assertEquals(ResourceText.getString(R.string.EbayAccountNotFound), ebay.getExtraParam(null, "nobody"));
    }

    @Test
    public void storedTokenIsEncryptedAndAuthorisesTheCall() throws JSONException {
        addAccount("buyer1", "v^1.1#i^1#secret-token");
        final Delivery delivery = order("buyer1");
        final String stored = Prefs.getPreferences().getString("EXTERNAL_ACCOUNTS", null);
        assertNotNull(stored);
        assertFalse(stored.contains("secret-token"));
        // The persisted store is a JSON array whose first object keeps the encrypted token under
        // e. Decrypting it must give back the whole string, including the ^ and # characters.
        assertEquals("v^1.1#i^1#secret-token", SecretUtils.decrypt(new JSONArray(stored).getJSONObject(0).getString("e"), null));

        // The URL is set only because OkHttp's Request.Builder.build requires one. prepareHeaders
        // must put the decrypted token into X-EBAY-API-IAF-TOKEN.
        final Request.Builder request = new Request.Builder().url("http://localhost/");
        ebay.prepareHeaders(request, null, delivery, 0);
        assertEquals("v^1.1#i^1#secret-token", request.build().header("X-EBAY-API-IAF-TOKEN"));
    }

    @Test
    public void addDialogStoresTheLoginAndTokenOfAnEbayOrder() {
        // The refresh is only queued, so no test reaches eBay.
        final List<Runnable> refreshes = new ArrayList<>();
        // Robolectric's paused AsyncTask executor is replaced by one that only collects runnables,
        // so the refresh started by saving can be counted at the end.
        ShadowPausedAsyncTask.overrideExecutor(refreshes::add);
        final LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        activity.findViewById(R.id.fab).performClick();
        // The floating button opens the add dialog. Idling the main looper lets the dialog show
        // before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.trackingText)).setText("12-34567-89012");
        // Switching the provider to eBay is what fills extraFields with two inputs: child 0 for
        // the login and child 1 for the token.
        activity.onProviderSwitched(Provider.forName(ebay.getName()));
        final LinearLayout fields = dialog.findViewById(R.id.extraFields);
        ((EditText) fields.getChildAt(0)).setText("buyer1");
        ((EditText) fields.getChildAt(1)).setText("token-1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button, so the delivery is stored before the
        // query below.
        shadowOf(Looper.getMainLooper()).idle();

        final Delivery saved = Database.INSTANCE.store.queryFirst(Delivery.class, Delivery.TRACKING_ID.eq("12-34567-89012"));
        assertEquals(ebay.getName() + " buyer1", saved.getProviderCode() + " " + saved.getLoginEmail());
        // The account found for the saved delivery must decrypt to the token typed into the
        // dialog.
        assertEquals("token-1", ((EbayAccount) AccountStore.getInstance().getAccount(saved)).getToken(null));
        assertNull(ebay.getRedirectUrl(saved, 0));
        // Exactly one refresh was queued by the save.
        assertEquals(1, refreshes.size());
    }
}
