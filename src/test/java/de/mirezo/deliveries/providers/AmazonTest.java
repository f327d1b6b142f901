/*
 * Exercises the shop provider on crafted HTML: an order page parsed into shipment children,
 * statuses, an arrival date and a recipient detail; order links recognised per storefront; an
 * account password kept encrypted in preferences; and the sign-in with its captcha,
 * security-question, two-factor and verification pages. Sign-in tests go through LocalShop to a
 * MockWebServer over HTTPS. The server answers first in, first out, so each test queues replies in
 * the exact order the code requests them, and take() drains the recorded requests in that same
 * order; one request more or less shifts every later check.
 */
package de.mirezo.deliveries.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import database.Database;
import de.mirezo.deliveries.LaunchActivity;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.AccountStore;
import de.mirezo.deliveries.data.AmazonAccount;
import de.mirezo.deliveries.data.ExternalAccount;
import de.mirezo.deliveries.data.ProviderTest;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryChild;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;
import helpers.ResourceText;
import helpers.SecretUtils;
import model.ModelValues;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import settings.Prefs;
import sql.Query;
import storage.DeliveryDetailStore;
import storage.TrackingNumbers;

/**
 * Amazon's order page and sign-in pages, crafted in the shapes Amazon.java reads. For the sign-in a
 * local HTTPS server stands in for the shop (its certificate, src/test/resources/amazon-shop.p12,
 * is made the trusted one while a test runs).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AmazonTest {

    /**
     * The same PKCS12 file gives the server its key in startShop and, through the javax.net.ssl
     * trust store properties set there, is what the client checks the server's certificate
     * against.
     */
    private static final String KEYSTORE = "src/test/resources/amazon-shop.p12";

    /**
     * Handed back after the sign-in post, this page lets checkLogin finish without an exception;
     * it is also the reply queued for every posted challenge answer.
     */
    private static final String ORDER_HISTORY = "<html lang=\"en-gb\"><body><select name=\"orderFilter\"><option value=\"last30\">last 30 days</option></select></body></html>";

    /**
     * Answers the first request of each sign-in; its hidden appActionToken is posted back ahead of
     * the credentials, and one test adds an error box before the form to get a refusal.
     */
    private static final String SIGN_IN_FORM = "<html lang=\"en-gb\"><body>\n"
            + "<form name=\"signIn\" method=\"post\" novalidate action=\"/ap/signin\">\n"
            + "<input type=\"hidden\" name=\"appActionToken\" value=\"tok1\">\n"
            + "<input type=\"email\" name=\"email\"><input type=\"password\" name=\"password\">\n"
            + "</form></body></html>";

    /**
     * One order with two shipment boxes: the first has an arrival line and one item, the second a
     * status text and two items. In each track link, itemId becomes the child's tracking id and
     * shipmentId goes into its attributes; the address list gives the one Recipient detail, while
     * the payment list gives none.
     */
    private static final String ORDER_PAGE = "<html lang=\"en-gb\"><body>\n"
            + "<span class=\"order-date-invoice-item\">Ordered on 3 June 2024</span>\n"
            + "<div class=\"a-box shipment\">\n"
            + "<div class=\"a-row\"><span class=\"a-size-medium\">Arriving tomorrow</span></div>\n"
            + "<a href=\"/progress-tracker/package/ref=ppx?itemId=itemA&orderId=302-1234567-7654321&shipmentId=ShipA\">Track package</a>\n"
            + "<div class=\"a-row\"><a class=\"a-link-normal\" id=\"shipment_item_title_A\">USB cable</a></div>\n"
            + "</div>\n"
            + "<div class=\"a-box shipment\">\n"
            + "<div class=\"a-row\"><span class=\"a-color-success\">Dispatched</span></div>\n"
            + "<a href=\"/progress-tracker/package/ref=ppx?itemId=itemB&orderId=302-1234567-7654321&shipmentId=ShipB\">Track package</a>\n"
            + "<div class=\"a-row\"><a class=\"a-link-normal\" id=\"shipment_item_title_B\">Phone case</a></div>\n"
            + "<div class=\"a-row\"><a class=\"a-link-normal\" id=\"shipment_item_title_C\">Screen protector</a></div>\n"
            + "</div>\n"
            + "<div class=\"displayAddressDiv\">\n<ul class=\"displayAddressUL\">\n"
            + "<li class=\"displayAddressLI displayAddressFullName\">Max Mustermann</li>\n"
            + "<li class=\"displayAddressLI displayAddressCityStateOrRegionPostalCode\">London</li>\n"
            + "</ul>\n</div>\n<div class=\"payment\"><ul>\n<li>Visa **** 4821</li>\n</ul></div>\n</body></html>";

    /**
     * Fed pages directly through onResponse instead of fetching them.
     */
    private final AmazonCoUk shop = new AmazonCoUk();

    /**
     * Not a rule: startShop sets up HTTPS before starting it, and stopShop shuts it down.
     */
    private final MockWebServer server = new MockWebServer();

    /**
     * A storefront whose pages come from the local server: "www.amazon.<suffix>" becomes the user
     * part of the URL, so every request goes to the server.
     */
    private static final class LocalShop extends Amazon {
        private final String suffix;

        LocalShop(final String host) {
            suffix = "test@" + host;
            // Its accounts are never resolved to a registered storefront by name.
            name = "Local shop";
        }

        @Override
        public int getId() {
            return R.string.AmazonCoUk;
        }

        @Override
        public String getLocale() {
            return "en_GB";
        }

        @Override
        public String getDomainSuffix() {
            return suffix;
        }

        @Override
        public de.mirezo.deliveries.data.Provider getProviderForHost(final String host) {
            return null;
        }
    }

    /**
     * Both are made fresh in startShop: local points at this test's server, and account is the
     * stored account that signIn and answer act for.
     */
    private LocalShop local;
    private AmazonAccount account;

    @Before
    public void startShop() throws Exception {
        // AccountStore keeps its accounts across tests, so all are removed before this test's one
        // is added; storedPasswordIsEncryptedAndFoundForTheDelivery relies on that account being
        // the only entry ahead of its own.
        for (final ExternalAccount stored : AccountStore.getInstance().list()) AccountStore.getInstance().remove(stored);
        // Both maps are static in Amazon.Helper and outlive a test; sessionExpiry gains an entry
        // keyed by the account identifier after a successful sign-in, so each test starts with
        // them empty.
        Amazon.Helper.sessionExpiry.clear();
        Amazon.Helper.activeUserInputs.clear();

        // The server's TLS context uses the keystore's key, with default trust managers and random
        // source from the two nulls passed to init.
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // false makes the server speak TLS directly rather than tunnel through a proxy.
        server.useHttps(tls.getSocketFactory(), false);
        server.start();
        // Set before any client connection, so the client's default TLS setup trusts the
        // certificate the server presents; the settings are process-wide and are removed in
        // stopShop.
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        // host:port of the running server, e.g. localhost:54321, becomes LocalShop's suffix.
        local = new LocalShop(server.getHostName() + ":" + server.getPort());
        // The password is stored encrypted; signIn checks that the sign-in post carries it
        // decrypted.
        account = new AmazonAccount(local.getName(), "me@example.com", SecretUtils.encrypt("s3cret-pass", null), null);
        // Ties the account to LocalShop directly, which its name alone would not do.
        account.session = local;
        AccountStore.getInstance().add(account);
    }

    @After
    public void stopShop() throws Exception {
        // Clearing the properties keeps later tests from inheriting this server's trust store
        // settings.
        server.shutdown();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    private static MockResponse page(final String html) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
    }

    /**
     * Signs in at the local shop, which answers the posted sign-in form with the given pages.
     */
    private Amazon.Helper.LoginException signIn(final String... afterSignIn) throws InterruptedException {
        // Requests arrive in this order: the order history, answered with the sign-in form; a
        // second request, answered with an empty page and not checked; then the sign-in post,
        // answered with the first afterSignIn page. Any further pages answer whatever the code
        // requests next.
        server.enqueue(page(SIGN_IN_FORM));
        server.enqueue(page(""));
        for (final String html : afterSignIn) server.enqueue(page(html));
        // A LoginException is returned instead of thrown so a test can check its type and text;
        // null means the sign-in went through.
        try {
            Amazon.Helper.checkLogin(account, "test");
            return null;
        } catch (final Amazon.Helper.LoginException e) {
            return e;
        } finally {
            // In finally, so the three requests are checked after a success and after a
            // LoginException alike.
            assertTrue(take().getPath().startsWith("/gp/your-account/order-history"));
            take();
            final RecordedRequest signIn = take();
            assertEquals("/ap/signin", signIn.getPath());
            // The form's order is kept: the hidden token, then email with @ encoded as %40, then
            // the decrypted password, then rememberMe=true added by the code.
            assertEquals("appActionToken=tok1&email=me%40example.com&password=s3cret-pass&rememberMe=true", signIn.getBody().readUtf8());
        }
    }

    /**
     * With the launcher in front, the exception opens its dialog; the answer typed in is posted
     * and the shop's reply ends the step with a message.
     */
    private RecordedRequest answer(final Amazon.Helper.LoginException e, final String text) throws InterruptedException {
        // showLoginNotification needs an activity to open its dialog on; setup() takes the
        // launcher through to resumed.
        final Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Amazon.Helper.showLoginNotification(activity, account, e, null);
        // Idling runs the main-thread work started by showLoginNotification, after which the
        // dialog must be showing.
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        findInput(dialog.getWindow().getDecorView()).setText(text);
        // Queued before the click, because the click sends the answer and the reply has to be
        // waiting already; the order history page ends the step as a success.
        server.enqueue(page(ORDER_HISTORY));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final RecordedRequest posted = take();
        // The reply is handled asynchronously, so this polls up to 100 times at 20 ms, two seconds
        // in all, idling the main looper each round so the toast can appear.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(ShadowToast.getLatestToast());
        return posted;
    }

    /**
     * Waits up to ten seconds for the next request and fails with a message rather than handing
     * null to the caller.
     */
    private RecordedRequest take() throws InterruptedException {
        final RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("request to the shop", request);
        return request;
    }

    /**
     * Depth-first search of the dialog's views for the first EditText; null when there is none.
     */
    private static EditText findInput(final View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final EditText input = findInput(((ViewGroup) view).getChildAt(i));
                if (input != null) return input;
            }
        }
        return null;
    }

    /**
     * The delivery is the order itself: its tracking id is the order id used on ORDER_PAGE, and
     * its login email matches the account, which getAccount uses to find that account for it.
     */
    private Delivery order(final Amazon amazon) {
        final Delivery delivery = new Delivery();
        delivery.set(Delivery.TRACKING_ID, "302-1234567-7654321");
        delivery.set(Delivery.LOGIN_EMAIL, "me@example.com");
        delivery.setProvider(amazon);
        Database.INSTANCE.store.save(delivery);
        return delivery;
    }

    @Test
    public void orderPageGivesShipmentsAsChildrenWithStatusesAndEta() {
        final Delivery delivery = order(shop);
        shop.onResponse(ORDER_PAGE, delivery, 0, ProviderTest.task());

        final List<String> children = new ArrayList<>();
        try (ModelValues<DeliveryChild> rows = Database.INSTANCE.store.query(DeliveryChild.class, new Query().where(DeliveryChild.DELIVERY.eq(delivery.getId())).orderBy(DeliveryChild.INDEX, false))) {
            while (rows.moveToNext()) {
                final DeliveryChild child = new DeliveryChild(rows);
                children.add(child.getIndex() + " " + child.getProvider() + " " + child.getTrackingId() + " " + child.getAttributes());
            }
        }
        // Index 0 is the order, so the two shipments get 1 and 2 in page order; each child's
        // attributes join storefront, order id and shipmentId as key=value pairs separated by &.
        assertEquals("[1 Amazon Logistics itemA AMAZON=Amazon.co.uk&ORDER_ID=302-1234567-7654321&SHIPMENT_ID=ShipA, "
                + "2 Amazon Logistics itemB AMAZON=Amazon.co.uk&ORDER_ID=302-1234567-7654321&SHIPMENT_ID=ShipB]", children.toString());

        final List<String> statuses = new ArrayList<>();
        try (ModelValues<Status> rows = Database.INSTANCE.store.query(Status.class, new Query().where(Status.DELIVERY.eq(delivery.getId())).orderBy(Status.DATE, false))) {
            while (rows.moveToNext()) {
                final Status status = new Status(rows);
                statuses.add(status.getIndex() + " " + status.get(Status.DATE).substring(0, 10) + " " + status.getText());
            }
        }
        final String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        // Each shipment gets a Package contents status at its own index, dated with the page's
        // order date and listing its items with &bull; kept as written; the second box's
        // Dispatched text has no date on the page, so it is stamped with today.
        assertEquals("[1 2024-06-03 Package contents:\n&bull; USB cable, "
                + "2 2024-06-03 Package contents:\n&bull; Phone case\n&bull; Screen protector, "
                + "2 " + today + " Dispatched]", statuses.toString());

        // "Arriving tomorrow" is the ETA of the first shipment.
        final Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Compared at day precision; shipment 2 has no arrival line and so gets no date at all.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()), new SimpleDateFormat("yyyy-MM-dd").format(TrackingNumbers.getDate(delivery, 1)));
        assertNull(TrackingNumbers.getDate(delivery, 2));

        final List<String> details = new ArrayList<>();
        // Details at position 0 belong to the order: the recipient's name and city joined with a
        // comma, with nothing from the payment list.
        for (final DeliveryDetail detail : DeliveryDetailStore.load(delivery.getId(), 0, false)) details.add(detail.getText() + ": " + detail.getContent());
        assertEquals("[Recipient: Max Mustermann, London]", details.toString());
    }

    @Test
    public void arrivalOnTodaysDateIsDueToday() {
        final Delivery delivery = order(shop);
        final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        final String today = day.format(Calendar.getInstance().getTime());
        // The text has today's day and month in UK form and no year, e.g. "Arriving 5 March" on
        // such a day; the date read back at position 0 must be today.
        Amazon.recordEta(shop.getAccount(1, delivery), delivery, 1, "Arriving " + new SimpleDateFormat("d MMMM", Locale.UK).format(Calendar.getInstance().getTime()), null);
        assertEquals(today, day.format(TrackingNumbers.getDate(delivery, 0)));
    }

    @Test
    public void storefrontDetectsItsOwnOrderLink() {
        final Delivery delivery = new Delivery();
        // AmazonDe takes no link from another domain, so the .com link leaves the tracking id
        // null.
        new AmazonDe().onUrlDetected(delivery, "https://www.amazon.com/gp/your-account/order-details?orderID=111-2222222-3333333");
        assertNull(delivery.getTrackingId());
        // The order id comes from the orderID parameter even when another parameter precedes it.
        new AmazonDe().onUrlDetected(delivery, "https://www.amazon.de/gp/your-account/order-details?ie=UTF8&orderID=302-1234567-7654321");
        assertEquals("302-1234567-7654321", delivery.getTrackingId());
        // AmazonCom reads oid from its summary link and replaces the id set before.
        new AmazonCom().onUrlDetected(delivery, "https://www.amazon.com/gp/css/summary/edit.html?oid=111-2222222-3333333&ref=ppx");
        assertEquals("111-2222222-3333333", delivery.getTrackingId());
    }

    @Test
    public void storedPasswordIsEncryptedAndFoundForTheDelivery() throws JSONException {
        final Delivery delivery = order(shop);
        // Without an account for this storefront the error text comes back instead of a URL;
        // startShop's account is under LocalShop's name and does not count.
        assertEquals(ResourceText.getString(R.string.ErrorProviderRequiresPassword), shop.getRedirectUrl(delivery, 0));

        // save() writes all accounts as a JSON array to the EXTERNAL_ACCOUNTS preference, where
        // the password must not appear as typed.
        AccountStore.getInstance().add(new AmazonAccount(shop.getName(), "me@example.com", SecretUtils.encrypt("s3cret-pass", null), null)).save();
        final String stored = Prefs.getPreferences().getString("EXTERNAL_ACCOUNTS", "");
        assertFalse(stored.contains("s3cret-pass"));

        final JSONArray accounts = new JSONArray(stored);
        // Entry 1 is this storefront's account, as startShop's account is entry 0; p holds the
        // storefront name and e the encrypted password, which the constructor takes as its third
        // argument.
        final JSONObject json = accounts.getJSONObject(1);
        assertEquals(shop.getName(), json.getString("p"));
        final AmazonAccount reloaded = new AmazonAccount(shop.getName(), "me@example.com", json.getString("e"), json);
        assertEquals("s3cret-pass", reloaded.getCachedKey());
        // Once the account exists the redirect is null, and getAccount returns it with the
        // password decrypted.
        assertNull(shop.getRedirectUrl(delivery, 0));
        final AmazonAccount account = shop.getAccount(0, delivery);
        assertNotNull(account);
        assertEquals("s3cret-pass", account.getCachedKey());
        // Two lookups share one cookie jar instance, so cookies from one request are there for the
        // next.
        assertTrue(account.getCookieJar() == shop.getAccount(0, delivery).getCookieJar());
    }

    @Test
    public void signInFormPostsTheAccountAndARefusalIsInvalidData() throws Exception {
        // A successful sign-in records an expiry under the account identifier.
        assertNull(signIn(ORDER_HISTORY));
        assertTrue(Amazon.Helper.sessionExpiry.containsKey(account.identifier()));

        // Emptied so the second attempt goes through the whole sign-in again.
        Amazon.Helper.sessionExpiry.clear();
        // The error box sits before the form, and its list item becomes the message of an
        // INVALIDDATA exception.
        final Amazon.Helper.LoginException e = signIn(SIGN_IN_FORM.replace("<form", "<div id=\"auth-error-message-box\"><ul><li>Your password is incorrect</li></ul></div><form"));
        assertEquals(Amazon.Helper.LoginException.ErrorType.INVALIDDATA, e.getType());
        assertEquals("Your password is incorrect", e.getMessage());
    }

    @Test
    public void captchaPageAsksForTheCharactersAndPostsThem() throws Exception {
        // The image URL contains the local host, and the exception returns it unchanged as param2.
        final String image = "https://www.amazon." + local.getDomainSuffix() + "/captcha/abc.jpg";
        final Amazon.Helper.LoginException e = signIn("<html><body>\n<div id=\"auth-error-message-box\"><ul><li>Type the characters you see</li></ul></div>\n"
                + "<form name=\"signIn\" method=\"post\" action=\"/ap/signin\">\n<input type=\"hidden\" name=\"appActionToken\" value=\"tok2\">\n"
                + "<img id=\"auth-captcha-image\" src=\"" + image + "\">\n<input type=\"text\" name=\"guess\" id=\"ap_captcha_guess\">\n</form></body></html>");
        assertEquals(Amazon.Helper.LoginException.ErrorType.CAPTCHA_DEFAULT, e.getType());
        assertEquals(image, e.getParam2());

        // Posted to the form's action with the new token tok2, the credentials again, and the
        // typed characters last as guess.
        final RecordedRequest posted = answer(e, "xk4p2");
        assertEquals("/ap/signin", posted.getPath());
        assertEquals("appActionToken=tok2&email=me%40example.com&password=s3cret-pass&rememberMe=true&guess=xk4p2", posted.getBody().readUtf8());
        assertEquals("Captcha solved successfully. Please log in again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void securityQuestionPageAsksTheQuestionAndPostsTheAnswer() throws Exception {
        // The question is taken from the dcq_question span outside the form and returned as
        // param2.
        final Amazon.Helper.LoginException e = signIn("<html><body>\n<form name=\"ap_dcq_form\" method=\"post\" action=\"/ap/dcq\">\n"
                + "<input type=\"hidden\" name=\"dcq_question_date\" value=\"q1\">\n</form>\n"
                + "<div class=\"dcq_question\"><span>What is the postcode of your billing address?</span></div></body></html>");
        assertEquals(Amazon.Helper.LoginException.ErrorType.SECURITY, e.getType());
        assertEquals("What is the postcode of your billing address?", e.getParam2());

        final RecordedRequest posted = answer(e, "SW1A 1AA");
        assertEquals("/ap/dcq", posted.getPath());
        // The answer goes in as dcq_question_subjective_1 after the hidden field, its space
        // encoded as +, with no credentials.
        assertEquals("dcq_question_date=q1&dcq_question_subjective_1=SW1A+1AA", posted.getBody().readUtf8());
        assertEquals("Security check passed. Please log in again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoFactorPageAsksForTheCodeAndPostsIt() throws Exception {
        final Amazon.Helper.LoginException e = signIn("<html><body>\n<form id=\"auth-mfa-form\" method=\"post\" action=\"/ap/signin\">\n"
                + "<input type=\"hidden\" name=\"mfaToken\" value=\"m1\">\n<input type=\"tel\" name=\"otpCode\" id=\"auth-mfa-otpcode\">\n</form></body></html>");
        assertEquals(Amazon.Helper.LoginException.ErrorType.TWOFA, e.getType());

        final RecordedRequest posted = answer(e, "123456");
        assertEquals("/ap/signin", posted.getPath());
        // Only the form's token and the code are posted; no credentials.
        assertEquals("mfaToken=m1&otpCode=123456", posted.getBody().readUtf8());
    }

    @Test
    public void verificationChoicePrefersSmsAndAsksForTheCodeSent() throws Exception {
        final Amazon.Helper.LoginException e = signIn("<html><body>\n<form name=\"claimspicker\" method=\"post\" action=\"/ap/cvf/verify\">\n"
                        + "<input type=\"hidden\" name=\"arb\" value=\"c1\">\n"
                        + "<input type=\"radio\" name=\"option\" value=\"email\"><span class=\"a-radio-label\">m***@example.com</span>\n"
                        + "<input type=\"radio\" name=\"option\" value=\"sms\"><span class=\"a-radio-label\">+44 ***12</span>\n</form></body></html>",
                "<html><body>\n<form name=\"fwcim-form\" method=\"post\" action=\"/ap/cvf/verify\">\n"
                        + "<input type=\"hidden\" name=\"cvf_token\" value=\"v1\">\n<input type=\"text\" name=\"code\">\n</form></body></html>");
        // The choice is posted without asking, as a fourth request answered by the code form; sms
        // is picked although email comes first, and the exception message quotes that option's
        // label.
        final RecordedRequest choice = take();
        assertEquals("/ap/cvf/verify", choice.getPath());
        assertEquals("arb=c1&option=sms", choice.getBody().readUtf8());
        assertEquals(Amazon.Helper.LoginException.ErrorType.TEMPTWOFA, e.getType());
        assertEquals("Temporary verification requested +44 ***12", e.getMessage());

        final RecordedRequest posted = answer(e, "654321");
        assertEquals("/ap/cvf/verify", posted.getPath());
        assertEquals("cvf_token=v1&code=654321", posted.getBody().readUtf8());
    }

    @Test
    public void signedInRefreshGivesTheOrderStatuses() throws Exception {
        // The signIn sequence, with the sign-in post answered by the order history and the next
        // request, for the order details, by ORDER_PAGE.
        server.enqueue(page(SIGN_IN_FORM));
        server.enqueue(page(""));
        server.enqueue(page(ORDER_HISTORY));
        server.enqueue(page(ORDER_PAGE));
        // Built on LocalShop so the refresh reaches the server; with no recorded session it signs
        // in before fetching.
        final Delivery delivery = order(local);
        assertTrue(local.fetchTracking(delivery, 0, delivery.getTrackingId(), false, ProviderTest.task()));
        assertNull(delivery.getError());
        take();
        take();
        take();
        assertEquals("/gp/your-account/order-details/?orderID=302-1234567-7654321", take().getPath());
        // The same page as in orderPageGivesShipmentsAsChildrenWithStatusesAndEta gives the same
        // two children and three statuses.
        assertEquals(2, Database.INSTANCE.store.count(DeliveryChild.class, DeliveryChild.DELIVERY.eq(delivery.getId())));
        assertEquals(3, Database.INSTANCE.store.count(Status.class, Status.DELIVERY.eq(delivery.getId())));
    }
}
