/*
 * Signs in to an Amazon account, fetches order pages and turns an order-detail page into
 * recipient, order date, one child per tracked shipment, package contents, status events and
 * arrival estimates. Subclasses supply locale and domain suffix; the language the logging
 * interceptor detects for the account picks the phrase lists and date formats. fetchBody calls
 * Helper.checkLogin, which reuses a ten-minute session cache or signs in; a captcha, security,
 * two-factor or verification page becomes a typed LoginException, or, given a main-thread Handler,
 * a posted dialog task whose listener submits the answer. Two static maps shared by all accounts
 * track session expiry and open input dialogs.
 */
package de.mirezo.deliveries.providers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import crash.CrashReporter;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.LaunchActivity;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.AccountStore;
import de.mirezo.deliveries.data.AmazonAccount;
import de.mirezo.deliveries.data.ExternalAccount;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryChild;
import de.mirezo.deliveries.network.HttpDefaults;
import de.mirezo.deliveries.network.NetworkState;

import dialogs.InputDialog;
import dialogs.WebLoginDialog;

import database.Database;

import helpers.DateParser;
import helpers.IntentFlags;
import helpers.ParseIssue;
import helpers.ResourceText;
import helpers.SecretUtils;
import helpers.TextUtils;
import helpers.UiHelper;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import logging.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONException;

import parsing.HtmlScanner;

import settings.Prefs;

import storage.DeliveryStore;
import storage.StatusFactory;
import storage.TrackingNumbers;

import tasks.CaptchaTask;
import tasks.DcqSubmitTask;
import tasks.ErrorTask;
import tasks.ListenerPostTask;
import tasks.LoginNotificationTask;
import tasks.ParseCallback;
import tasks.TempVerificationTask;
import tasks.TwoFactorTask;

import tracking.QueryParams;

/**
 * Base class for Amazon extensions
 */
public abstract class Amazon extends Provider {

    public static final int NO_FLAGS = 0;

    /**
     * Enables or disables the developer log of the login and request handling
     */
    public final boolean developerLog;

    /**
     * developerLog is read through account.getProvider() by Helper.logDebug and by
     * LoggingInterceptor, so while it is false neither of them builds or writes any log text.
     */
    public Amazon() {
        // The preference is read, but developer logging stays disabled
        Prefs.getPreferences().getBoolean("PRIVACY_DEVELOPER_LOG", false);
        developerLog = false;
    }

    /**
     * Expected in language_country form, since getLanguageCode takes the part before the
     * underscore.
     */
    public abstract String getLocale();

    /**
     * The language part of the locale, e.g. "de" for "de_DE".
     */
    public final String getLanguageCode() {
        // A locale without an underscore comes back whole from substringBefore. LoggingInterceptor
        // uses this value as the starting language when an account has none yet.
        return StringUtils.substringBefore(getLocale(), "_");
    }

    public abstract String getDomainSuffix();

    public abstract Provider getProviderForHost(final String host);

    @Override
    public final String getGroup() {
        return "Amazon";
    }

    @Override
    public final int getTextColorId() {
        return R.color.providerAmazonTextColor;
    }

    @Override
    public final int getBackgroundColorId() {
        return android.R.color.black;
    }

    /**
     * Returns an error text, not a URL, when the delivery has no way to log in. Only index 0 uses
     * the delivery's decrypted login password; every other index counts as having no password, so
     * only an account stored in AccountStore avoids the message there. Null means no error.
     */
    @Override
    public final String getRedirectUrl(final Delivery delivery, final int type) {
        String password;

        if (type != 0) {
            password = "";
        } else {
            final String encryptedPassword = delivery.getLoginPassword();
            password = SecretUtils.decrypt(encryptedPassword, encryptedPassword);
        }

        if (StringUtils.isEmpty(password) && AccountStore.getInstance().getAccount(delivery) == null) {
            return ResourceText.getString(R.string.ErrorProviderRequiresPassword);
        }

        return null;
    }

    /**
     * The sync note is returned only while the SYNC_ENABLED preference is on; otherwise there is
     * no note.
     */
    @Override
    public final String getPasswordNote() {
        if (Prefs.getPreferences().getBoolean("SYNC_ENABLED", false)) {
            return ResourceText.getString(R.string.PasswordSyncNote);
        }

        return null;
    }

    /**
     * Only URLs of this storefront's domain set the order ID. The tests are plain substring checks
     * on the whole URL, so the oid parameter is tried whenever those three letters occur anywhere,
     * and orderID only when they don't.
     */
    @Override
    public final void onUrlDetected(final Delivery delivery, final String url) {
        if (url.contains("amazon." + getDomainSuffix())) {
            if (url.contains("oid")) {
                delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "oid", true));
            } else if (url.contains("orderID")) {
                delivery.set(Delivery.TRACKING_ID, extractUrlParam(url, "orderID", true));
            }
        }
    }

    @Override
    public final boolean supportsAccounts() {
        return true;
    }

    @Override
    public final boolean supportsTrackingLinks() {
        return false;
    }

    @Override
    public final boolean supportsOrderIds() {
        return true;
    }

    /**
     * Reads the recipient, then the order date, then hands every shipment box to parseShipments,
     * starting with child index 1 and with Amazon Logistics as the carrier given to new children.
     */
    @Override
    public final void onResponse(final String html, final Delivery delivery, final int type, ParseCallback<?, ?, ?> task) {
        final HtmlScanner scanner = new HtmlScanner(html);
        final AmazonAccount account = getAccount(type, delivery);

        // Parse recipient
        scanner.skipTo("displayAddressDiv");
        String recipient = null;

        // Each pass joins the next list-item text after the address block with ", ", so items A
        // and B give "A, B"; the loop runs until the scanner has no more content.
        while (scanner.hasMore) {
            recipient = TextUtils.join(recipient, TextUtils.stripHtml(scanner.findBetween(">", "</li>", "</div>"), false), ", ");
        }

        if (StringUtils.isNotEmpty(recipient)) {
            addDetail(R.string.Recipient, recipient, delivery, type);
        }

        // Parse order date
        scanner.reset();
        final String orderDateText = TextUtils.stripHtml(scanner.skipTo("order-date-invoice-item"), false);
        // A date that can't be parsed is reported on the account by parseOrderDate and yields
        // null.
        final Date orderedDate = parseOrderDate(account, orderDateText);

        // Without an order date the current time is used, and it becomes the date of the
        // package-contents events.
        parseShipments(scanner, delivery, orderedDate == null ? new Date() : orderedDate, 1, Provider.forId(R.string.AmazonLogistics), account);
    }

    /**
     * extra has to be the request's AmazonAccount, which executeRequest puts in that slot. The
     * interceptor logs the exchange when developer logging is on and updates the account's
     * language from each response.
     */
    @Override
    public final void prepareRequest(final OkHttpClient.Builder builder, final Object extra) {
        final Helper.LoggingInterceptor interceptor = new Helper.LoggingInterceptor((AmazonAccount) extra);
        builder.addInterceptor(interceptor);
    }

    /**
     * The caller's extra is replaced by the account resolved for this delivery and index, so
     * prepareRequest receives an AmazonAccount.
     */
    @Override
    public final Response executeRequest(final String url, final RequestBody requestBody, final String userAgentOverride, final boolean followRedirects, final HashMap<String, String> urlParams, final Object extra, final CookieJar overrideCookieJar, final Delivery delivery, final int type, final ParseCallback<?, ?, ?> task) throws IOException {
        return super.executeRequest(url, requestBody, userAgentOverride, followRedirects, urlParams, getAccount(type, delivery), overrideCookieJar, delivery, type, task);
    }

    /**
     * Makes sure the account is signed in before fetching. A LoginException shows a notification
     * and yields an empty body.
     */
    @Override
    public final String fetchBody(final String url, final RequestBody requestBody, final String userAgentOverride, final String contentTypeOverride, final boolean followRedirects, final HashMap<String, String> urlParams, final CookieJar overrideCookieJar, final Delivery delivery, final int type, final ParseCallback<?, ?, ?> task) {
        final AmazonAccount account = getAccount(type, delivery);

        try {
            Helper.checkLogin(account, getName() + "_getResult");
        } catch (final Helper.LoginException e) {
            Helper.showLoginNotification(task.activity, account, e, null);

            // The message is stored on the delivery only when the error can't be retried through
            // user input or the device is offline; an online captcha or two-factor prompt leaves
            // the delivery without an error.
            if (!e.isRetryable() || !NetworkState.isOnline(Deliveries.getAppContext(), false)) {
                delivery.set(Delivery.ERROR, e.getMessage());
            }

            return "";
        }

        // Uses the account's persistent cookie jar, so the session cookies from checkLogin go with
        // the request; the content-type argument becomes null and redirects are followed.
        final String content = super.fetchBody(url, requestBody, userAgentOverride, null, true, urlParams, account.getCookieJar(), delivery, type, task);

        // A body containing the quoted orderFilter key is returned as empty, the same as a failed
        // fetch.
        return !StringUtils.isEmpty(content) && !content.contains("\"orderFilter\"") ? content : "";
    }

    @Override
    public final int getTrackingIdLabel() {
        return R.string.OrderId;
    }

    @Override
    public final String getUrl(final Delivery delivery, final int type, final String customer) {
        return String.format("https://www.amazon.%s/gp/your-account/order-details/?orderID=%s", getDomainSuffix(), TrackingNumbers.getTrackingId(delivery, type, true, false));
    }

    @Override
    public final boolean isLookupAllowed(final Delivery delivery, final int type) {
        return super.isLookupAllowed(delivery, type);
    }

    /**
     * Default hook: no child counts as related to an order; storefronts may override it.
     */
    public boolean isRelatedOrder(final DeliveryChild item, final Provider orderProvider) {
        return false;
    }

    /**
     * Hook for a child that Amazon Logistics hands to another carrier: a storefront may adapt the
     * child for that carrier and returns true; false leaves it as it is.
     */
    public boolean addChild(final DeliveryChild child, final Provider provider, final String id) {
        return false;
    }

    /**
     * Prefers the account stored in AccountStore for the delivery. Otherwise a new AmazonAccount,
     * not stored here, is built from this index's login email and the delivery's login password
     * value.
     */
    public final AmazonAccount getAccount(final int type, final Delivery delivery) {
        final ExternalAccount account = AccountStore.getInstance().getAccount(delivery);

        if (account instanceof AmazonAccount) {
            return (AmazonAccount) account;
        }

        final String loginId = TrackingNumbers.getLoginEmail(delivery, type, false);
        // When this index has no login email and isn't index 0, the email of index 0 is used
        // instead.
        final String userName = StringUtils.isEmpty(loginId) && type != 0 ? TrackingNumbers.getLoginEmail(delivery, 0, false) : loginId;
        final String password = delivery.getLoginPassword();

        return new AmazonAccount(getName(), userName, password, null);
    }

    /**
     * Handles one shipment box per call and recurses for the next with type raised by one. Each
     * call cuts the content after the first "a-box shipment" marker, so with three boxes the calls
     * run with type 1, 2 and 3, and the call whose cut leaves nothing to scan returns at once.
     */
    public final void parseShipments(final HtmlScanner scanner, final Delivery delivery, final Date orderedDate, final int type, final Provider deliveryProvider, final AmazonAccount account) {
        final HtmlScanner scannerCurrent = new HtmlScanner(StringUtils.substringAfter(scanner.content, "a-box shipment"));

        if (!scannerCurrent.hasMore) {
            return;
        }

        DeliveryChild item = null;
        int itemType;

        // A progress-tracker link in this box carries itemId and shipmentId. Without a link or an
        // itemId no child is created and the box's events and estimate go to index type with item
        // null.
        final String trackingLink = scannerCurrent.findBetween("/progress-tracker/", "\"", "a-box shipment");
        String shipmentItemId;

        if (StringUtils.isNotEmpty(trackingLink) && StringUtils.isNotEmpty(shipmentItemId = extractUrlParam(trackingLink, "itemId", false))) {
            final long deliveryId = delivery.getId();
            // Finds an existing child of this delivery whose tracking or custom ID equals the item
            // ID, so parsing the same page again updates that child instead of adding another.
            item = Database.INSTANCE.store.queryFirst(DeliveryChild.class, DeliveryChild.DELIVERY.eq(deliveryId).and(DeliveryChild.TRACKING_ID.eq(shipmentItemId).or(DeliveryChild.CUSTOM_ID.eq(shipmentItemId))));

            final String shipmentId = extractUrlParam(trackingLink, "shipmentId", false);
            final String orderId = delivery.getTrackingId();
            // LinkedHashMap keeps the insertion order, so the same values always build the same
            // query string, which the equality test against the stored attributes depends on.
            final LinkedHashMap<String, String> values = new LinkedHashMap<>(3);
            values.put("AMAZON", getName());
            values.put("ORDER_ID", orderId);
            values.put("SHIPMENT_ID", shipmentId);
            final String shipmentData = QueryParams.build(values);
            boolean itemChanged;

            // A new child takes index type unless a child already holds it; then the delivery's
            // next free index is used.
            if (item == null) {
                if (DeliveryStore.find(delivery.getId(), type) != null) {
                    itemType = DeliveryStore.nextFreeIndex(delivery.getId());
                } else {
                    itemType = type;
                }

                item = DeliveryStore.build(delivery.getId(), itemType, shipmentItemId, shipmentItemId, delivery.getLoginEmail(), null, null, shipmentData, deliveryProvider.getName(), null);
                itemChanged = true;
            } else {
                // An existing child keeps its index. Its attributes are rewritten only when it is
                // still an Amazon Logistics child and the shipment data differs, so children
                // assigned to another carrier keep theirs untouched.
                itemType = item.getIndex();

                // Update the stored shipment data of items delivered by Amazon itself
                if (!ResourceText.getString(R.string.AmazonLogistics).equals(item.getProvider()) || StringUtils.equals(shipmentData, item.getAttributes())) {
                    itemChanged = false;
                } else {
                    item.set(DeliveryChild.ATTRIBUTES, shipmentData);
                    itemChanged = true;
                }
            }

            // TrackingNumbers.update runs only when something changed and the save reports
            // success.
            if (itemChanged && DeliveryStore.save(item, true)) {
                TrackingNumbers.update(delivery, true, false, null, null);
            }
        } else {
            // Boxes without a tracking item write to index type, and item stays null, which
            // recordEta treats separately.
            itemType = type;
        }

        // The link search moved the scanner; the contents scan must start again at the top of this
        // box.
        scannerCurrent.reset();

        // Extract package contents
        String packageContents = "";

        // The searches pass "a-box shipment", the start of the next box, as their last argument,
        // since the scanner also holds all later boxes. The loop ends at the first empty title.
        while (scannerCurrent.hasMore) {
            final String packageContentText = TextUtils.stripHtml(scannerCurrent.skipTo("_title_", "a-box shipment"), false);

            if (StringUtils.isEmpty(packageContentText)) {
                break;
            }

            // Script text that also matches the title marker is skipped without adding a bullet.
            if (StringUtils.startsWithIgnoreCase(packageContentText, "if(window")) {
                continue;
            }

            // Titles longer than 40 characters are cut by abbreviate to 37 characters plus "...",
            // and each title becomes its own bullet line.
            packageContents = TextUtils.join(packageContents, "&bull; " + StringUtils.abbreviate(packageContentText, "...", 40), "\n");
        }

        if (StringUtils.isNotEmpty(packageContents)) {
            // All titles of the box form one event dated with the order date, under the
            // package-contents heading.
            addStatusParams(orderedDate, ResourceText.getString(R.string.AmazonPackageContents) + ":\n" + packageContents, null, delivery.getId(), itemType, false, false);
        }

        // Extract package status
        scannerCurrent.reset();
        // The status text is the first span before the actions block of this box, rewound to the
        // box start first.
        final String packageStatusText = TextUtils.stripHtml(scannerCurrent.skipTo("<span", "\"actions\"", "a-box shipment"), false);

        if (!StringUtils.isEmpty(packageStatusText)) {
            // Status texts of packages that are already on their way or delivered
            boolean isShippingStatus;

            // Shipping statuses match a phrase list of the account's language and add nothing
            // here; a language without its own case uses the English phrases. German also counts a
            // text ending in "zugestellt".
            switch (account.getLanguage()) {
                case "cs":
                    isShippingStatus = StringUtils.containsAnyIgnoreCase(packageStatusText, "den doru\u010den\u00ed", "prod\u00e1v\u00e1");
                    break;
                case "de":
                    isShippingStatus = StringUtils.containsAnyIgnoreCase(packageStatusText, "in zustellung", "unterwegs", "verkauf durch", "wurde erwartet", "zustellung per e",
                            "zustellung versucht", "zur\u00fcck an") || StringUtils.endsWith(packageStatusText, "zugestellt");
                    break;
                case "es":
                    isShippingStatus = StringUtils.containsAnyIgnoreCase(packageStatusText, "en camino", "entregado", "vendido por");
                    break;
                case "fr":
                    isShippingStatus = StringUtils.containsAnyIgnoreCase(packageStatusText, "en cours", "envoy\u00e9 par e", "livr\u00e9", "tentative de livraison", "vendu par");
                    break;
                case "it":
                    isShippingStatus = StringUtils.containsAnyIgnoreCase(packageStatusText, "consegnato", "in transito", "tentativo di consegna", "venduto da");
                    break;
                case "ja":
                    isShippingStatus = StringUtils.containsAnyIgnoreCase(packageStatusText, "\u306b\u304a\u5c4a\u3051\u6e08\u307f", "\u306b\u914d\u9054\u3057\u307e\u3057\u305f");
                    break;
                case "nl":
                    isShippingStatus = StringUtils.containsAnyIgnoreCase(packageStatusText, "bezorgd", "poging tot bezorging", "verkocht door");
                    break;
                case "pl":
                    isShippingStatus = StringUtils.containsAnyIgnoreCase(packageStatusText, "dostarczono", "sprzedawca");
                    break;
                case "sv":
                    isShippingStatus = StringUtils.containsAnyIgnoreCase(packageStatusText, "levererad", "levererades");
                    break;
                case "tr":
                    isShippingStatus = StringUtils.containsAnyIgnoreCase(packageStatusText, "sat\u0131c\u0131", "teslim edildi\u011fi");
                    break;
                default:
                    isShippingStatus = StringUtils.containsAnyIgnoreCase(packageStatusText, "available for pickup", "delivered", "delivery attempted", "held for pickup",
                            "in transit", "on the way", "out for delivery", "picked up", "shipping now", "sold by",
                            "was expected");
                    break;
            }

            // Other texts are tried in order as an arrival estimate, then as an order status, and
            // are otherwise reported on the account as an unknown state. The order matters: a
            // German text containing "in zustellung" is a shipping status and never reaches the
            // arrival check, although "zustellung" alone is an arrival phrase.
            if (!isShippingStatus) {
                if (isArrivingStatus(account, packageStatusText)) {
                    recordEta(account, delivery, itemType, packageStatusText, item);
                } else {
                    // Order status texts that are added as events
                    boolean isOrderStatus;

                    // Japanese has no order-status phrases, and several languages only test the
                    // start of the text.
                    switch (account.getLanguage()) {
                        case "cs":
                            isOrderStatus = StringUtils.startsWithIgnoreCase(packageStatusText, "vr\u00e1ceno");
                            break;
                        case "de":
                            isOrderStatus = StringUtils.containsAnyIgnoreCase(packageStatusText, "aktion erforderlich", "ausgetauscht", "bei der zoll", "ersatz", "erstatt",
                                    "noch nicht versand", "r\u00fccksend", "\u00fcberpr\u00fcfen sie",
                                    "versand in k\u00fcrze", "versand wird", "versandt", "vorbestellt", "zahlungs");
                            break;
                        case "es":
                            isOrderStatus = StringUtils.containsAnyIgnoreCase(packageStatusText, "devoluci", "en proceso de env", "enviado", "pedido anticipado",
                                    "pendiente de env", "preparando el env");
                            break;
                        case "fr":
                            isOrderStatus = StringUtils.containsAnyIgnoreCase(packageStatusText, "echang\u00e9", "exp\u00e9di\u00e9", "in prepara", "pas encore",
                                    "pr\u00e9lev\u00e9", "rembours", "remplacement", "retour");
                            break;
                        case "it":
                            isOrderStatus = StringUtils.containsAnyIgnoreCase(packageStatusText, "in preparazione", "in ritardo a causa", "in spedizione", "non ancora spedi",
                                    "prenotato", "reso", "revisione pagamento", "rimbors", "ritirato", "spedito");
                            break;
                        case "ja":
                            isOrderStatus = false;
                            break;
                        case "nl":
                            isOrderStatus = StringUtils.containsAnyIgnoreCase(packageStatusText, "retour", "terugbetaald");
                            break;
                        case "pl":
                            isOrderStatus = StringUtils.startsWithIgnoreCase(packageStatusText, "pieni\u0105dze");
                            break;
                        case "sv":
                            isOrderStatus = StringUtils.startsWithIgnoreCase(packageStatusText, "levereras");
                            break;
                        case "tr":
                            isOrderStatus = StringUtils.startsWithIgnoreCase(packageStatusText, "para iadesi yap\u0131ld\u0131");
                            break;
                        default:
                            isOrderStatus = StringUtils.containsAnyIgnoreCase(packageStatusText, "approval needed", "cancelled", "delivery on hold", "dispatched",
                                    "dispatching now", "email", "exchanged", "not yet dispatched", "not yet shipped",
                                    "payment", "pre-ordered", "preparing for dispatch", "preparing for shipment",
                                    "refund", "replacement", "return", "shipped", "undeliverable");
                            break;
                    }

                    // Order statuses become events dated with the current time.
                    if (isOrderStatus) {
                        addStatusParams(new Date(), TextUtils.stripHtml(packageStatusText, false), null, delivery.getId(), itemType, false, false);
                    } else {
                        account.addError(ParseIssue.AMAZON_STATE, packageStatusText);
                    }
                }
            }
        }

        // Extract expected delivery date or continue with the next shipment
        final String nextStatus = TextUtils.stripHtml(scannerCurrent.findBetween("<span class=\"a-color-success\">", "</span>"), true);

        // When the success-colored span reads as an arrival, the estimate is recorded and the
        // recursion ends, so boxes after this one are not parsed in this call chain.
        if (isArrivingStatus(account, nextStatus)) {
            recordEta(account, delivery, itemType, nextStatus, item);
            return;
        }

        // Continues with the content after this box's next marker and the following index.
        parseShipments(scannerCurrent, delivery, orderedDate, type + 1, deliveryProvider, account);
    }

    /**
     * Removes every comma, period and slash: "June 12, 2023" becomes "June 12 2023" and
     * "12.06.2023" becomes "12062023", which ddMMyyyy can read. For Spanish, " en " and " de "
     * become a single space and the result is trimmed, so "12 de junio de 2023" becomes "12 junio
     * 2023".
     */
    public static String cleanDateText(final AmazonAccount account, final String dateText) {
        final String cleanText = RegExUtils.removeAll(dateText, "[,\\./]");

        if ("es".equals(account.getLanguage())) {
            return StringUtils.trim(RegExUtils.replaceAll(cleanText, " (en|de) ", " "));
        }

        return cleanText;
    }

    /**
     * Moves dateCal to the date in the text and reports whether one was found. Only day and month
     * of a parsed date are taken; dateCal keeps its year and time of day, so a yearless parse
     * works too.
     */
    public static boolean applyRelativeDate(final AmazonAccount account, final Calendar dateCal, final String dateText) {
        final String cleanText = cleanDateText(account, dateText);
        final Date parsedDate = parseDate(cleanText, getDateFormats(account), account.getLocale(), true);

        if (parsedDate != null) {
            final Calendar tempCal = Calendar.getInstance();
            tempCal.setTime(parsedDate);
            dateCal.set(Calendar.MONTH, tempCal.get(Calendar.MONTH));
            dateCal.set(Calendar.DAY_OF_MONTH, tempCal.get(Calendar.DAY_OF_MONTH));

            // The year is not part of the parsed text, so a date in the past belongs to the coming year
            if (dateCal.before(DateUtils.truncate(Calendar.getInstance(), Calendar.DAY_OF_MONTH))) {
                // With today 30 December and the text "2 January", dateCal first becomes 2 January
                // of this year, which lies before today's midnight, so it moves into next year.
                dateCal.set(Calendar.YEAR, dateCal.get(Calendar.YEAR) + 1);
            }

            return true;
        }

        // Fallback if the date/time text contains a weekday
        final Date parsedWeekday = parseDate(cleanText, new String[]{"EEEEE"}, account.getLocale(), false);

        if (parsedWeekday != null) {
            final Calendar tempCal = Calendar.getInstance();
            tempCal.setTime(parsedWeekday);

            // Moves to the next occurrence of that weekday, counting today: current Friday (6) and
            // target Monday (2) add 7 - 4 = 3 days, equal weekdays add 0.
            final int current = dateCal.get(Calendar.DAY_OF_WEEK);
            final int target = tempCal.get(Calendar.DAY_OF_WEEK);
            dateCal.set(Calendar.DAY_OF_MONTH, dateCal.get(Calendar.DAY_OF_MONTH) + (current > target ? 7 - Math.abs(target - current) : target - current));

            return true;
        }

        return false;
    }

    /**
     * Turns an arrival text into an estimated date. A "today" or "tomorrow" ending is checked
     * first for the languages that have one; otherwise a range is split at its separator, and a
     * text without separator is parsed whole. A failure is reported on the account as an ETA
     * issue.
     */
    public static void recordEta(final AmazonAccount account, final Delivery delivery, final int type, final String dateText, final DeliveryChild item) {
        // Starts at the current moment, which a "today" text keeps unchanged.
        final Calendar dateCal = Calendar.getInstance();
        boolean isToday;

        switch (account.getLanguage()) {
            case "cs":
            case "ja":
            case "nl":
            case "pl":
            case "tr":
                isToday = false;
                break;
            case "de":
                isToday = StringUtils.endsWith(dateText, " heute");
                break;
            case "es":
                isToday = StringUtils.endsWith(dateText, " hoy");
                break;
            case "fr":
                isToday = StringUtils.endsWith(dateText, " aujourd'hui");
                break;
            case "it":
                isToday = StringUtils.endsWith(dateText, " oggi");
                break;
            case "sv":
                isToday = StringUtils.endsWith(dateText, " idag");
                break;
            default:
                isToday = StringUtils.endsWith(dateText, " today");
                break;
        }

        boolean result;

        if (isToday) {
            result = true;
        } else {
            boolean isTomorrow;

            switch (account.getLanguage()) {
                case "cs":
                case "ja":
                case "nl":
                case "pl":
                case "tr":
                    isTomorrow = false;
                    break;
                case "de":
                    isTomorrow = StringUtils.endsWith(dateText, " morgen");
                    break;
                case "es":
                    isTomorrow = StringUtils.endsWith(dateText, " ma\u00f1ana");
                    break;
                case "fr":
                    isTomorrow = StringUtils.endsWith(dateText, " demain");
                    break;
                case "it":
                    isTomorrow = StringUtils.endsWith(dateText, " domani");
                    break;
                default:
                    isTomorrow = StringUtils.endsWith(dateText, " tomorrow");
                    break;
            }

            if (isTomorrow) {
                // Day plus one lets Calendar roll the month over, so 31 January becomes 1
                // February.
                dateCal.set(Calendar.DAY_OF_MONTH, dateCal.get(Calendar.DAY_OF_MONTH) + 1);
                result = true;
            } else {
                final String[] rangeSeps;

                // Spanish also accepts " y " and Turkish a bare hyphen; the separators are tried
                // in the listed order and the first one found in the text is used.
                switch (account.getLanguage()) {
                    case "es":
                        rangeSeps = new String[]{" y ", " - "};
                        break;
                    case "tr":
                        rangeSeps = new String[]{" - ", "-"};
                        break;
                    default:
                        rangeSeps = new String[]{" - "};
                        break;
                }

                boolean rangeFound = false;
                result = false;

                for (String rangeSep : rangeSeps) {
                    if (!StringUtils.contains(dateText, rangeSep)) {
                        continue;
                    }

                    // For "Arriving 12 June - 15 June" the start "Arriving 12 June" is tried
                    // first, parseDate dropping leading words as needed; the end "15 June" is
                    // tried only if that fails.
                    result = applyRelativeDate(account, dateCal, StringUtils.substringBefore(dateText, rangeSep));

                    // Fall back to the end of the range
                    if (!result) {
                        result = applyRelativeDate(account, dateCal, StringUtils.substringAfterLast(dateText, rangeSep));
                    }

                    // A range also adds its full text as an event dated by StatusFactory.lastDate
                    // for this delivery and index, whether or not a date was parsed from it.
                    account.getProvider().addStatusParams(StatusFactory.lastDate(delivery.getId(), type, false, true), dateText, null, delivery.getId(), type, false, false);
                    rangeFound = true;

                    break;
                }

                if (!rangeFound) {
                    result = applyRelativeDate(account, dateCal, dateText);
                }
            }
        }

        // Without a child item only the estimate of the first box (type 1) is written, and to
        // index 0. A child takes it on its own index only while it has no tracking ID or is still
        // an Amazon Logistics child, so children handed to another carrier aren't changed.
        if (result) {
            final RelativeDate dateValue = RelativeDate.create(dateCal.getTime(), true);

            if (item == null) {
                if (type == 1) {
                    TrackingNumbers.setEstimatedDate(delivery, 0, dateValue);
                }
            } else if (StringUtils.isEmpty(item.getTrackingId()) || ResourceText.getString(R.string.AmazonLogistics).equals(item.getProvider())) {
                TrackingNumbers.setEstimatedDate(delivery, type, dateValue);
            }
        } else {
            account.addError(ParseIssue.AMAZON_ETA, dateText);
        }
    }

    /**
     * Matches the arrival phrases of the account's language; Swedish and every other language
     * without a case use the English list, and Japanese needs the phrase at the end. A null text
     * matches nothing.
     */
    public static boolean isArrivingStatus(final AmazonAccount account, final String statusText) {
        switch (account.getLanguage()) {
            case "cs":
                return StringUtils.containsAnyIgnoreCase(statusText, "bude doru\u010deno", "odhadovan\u00fd term\u00edn doru\u010den\u00ed");
            case "de":
                return StringUtils.containsAnyIgnoreCase(statusText, "ankunft", "erwartet", "geplant f\u00fcr", "neues voraussichtliches", "zustellung",
                        "voraussichtlicher liefertermin") || StringUtils.endsWith(statusText, "neues lieferdatum");
            case "es":
                return StringUtils.containsAnyIgnoreCase(statusText, "entrega", "llegada", "fecha prevista");
            case "fr":
                return StringUtils.containsAnyIgnoreCase(statusText, "arriv\u00e9e pr\u00e9vue", "date estim\u00e9e", "d\u00e9sormais pr", "livraison",
                        "pr\u00e9vu pour");
            case "it":
                return StringUtils.containsAnyIgnoreCase(statusText, "arriver\u00e0", "arrivo previsto", "consegna", "in arrivo", "in consegna",
                        "invio via e");
            case "ja":
                return StringUtils.endsWith(statusText, "\u306b\u5230\u7740\u4e88\u5b9a");
            case "nl":
                return StringUtils.containsAnyIgnoreCase(statusText, "verwacht", "wordt", "geschatte bezorg");
            case "pl":
                return StringUtils.containsAnyIgnoreCase(statusText, "dostawa", "przybli\u017cone informacje o dostawie");
            case "tr":
                return StringUtils.containsAnyIgnoreCase(statusText, "teslim edilecek", "tahmini teslimat");
            default:
                return StringUtils.containsAnyIgnoreCase(statusText, "arriving", "expected", "now arriving", "now expected", "scheduled for",
                        "delivery estimate");
        }
    }

    /**
     * Tries the given formats on the date text and drops leading words from the text until a format matches
     * or no format has fewer segments than the remaining text.
     */
    public static Date parseDate(final String dateText, final String[] formats, final Locale locale, final boolean allowShorts) {
        // Count the segment delimiters of each format
        int[] spaces = new int[formats.length];

        // Each entry counts the spaces of its format: 2 for "d MMMMM y", 0 for "ddMMyyyy".
        for (int i = 0; i < formats.length; i++) {
            spaces[i] = StringUtils.countMatches(formats[i], ' ');
        }

        String truncatedText = dateText;
        Date result = null;
        boolean retry = true;

        // Each round tries all formats on the current text and then drops its first word. Another
        // round follows only while nothing matched and some format had fewer spaces than the text,
        // since only then can a shorter text still fit.
        while (result == null && retry) {
            final int textSpaces = StringUtils.countMatches(truncatedText, ' ');
            retry = false;

            for (int i = 0; i < formats.length; i++) {
                final String format = formats[i];
                result = DateParser.parse(format, truncatedText, locale);

                if (result == null && allowShorts) {
                    // Try months in the short format
                    final String shortFormat = StringUtils.contains(formats[i], "MMMMM") ? StringUtils.replace(formats[i], "MMMMM", "MMM") : null;

                    if (format.equals(shortFormat)) {
                        result = DateParser.parse(shortFormat, truncatedText, locale);
                    }
                }

                int borrow;

                // Without a match the format is tried with every "y" removed and trimmed, so "d
                // MMMMM y" becomes "d MMMMM" and "ddMMyyyy" becomes "ddMM"; borrow then counts
                // that attempt as needing one space fewer.
                if (result == null) {
                    // Try the format without the year
                    final String yearlessFormat = StringUtils.contains(formats[i], "y") ? StringUtils.trim(StringUtils.remove(formats[i], 'y')) : null;

                    if (yearlessFormat != null && !format.equals(yearlessFormat)) {
                        result = DateParser.parse(yearlessFormat, truncatedText, locale);
                        borrow = 1;
                    } else {
                        borrow = 0;
                    }
                } else {
                    borrow = 0;
                }

                // For the text "arriving 12 June" (2 spaces) and a failed "d MMMMM y", the
                // yearless try gives 2 - 1 = 1 < 2, so retry is set and the next round tests "12
                // June". A text without spaces never retries.
                if (!retry && textSpaces > 0 && spaces[i] - borrow < textSpaces) {
                    retry = true;
                }

                if (result != null) {
                    break;
                }
            }

            // Once the text has no space left, substringAfter returns an empty string, and that
            // round's zero space count keeps retry false.
            truncatedText = StringUtils.trim(StringUtils.substringAfter(truncatedText, " "));
        }

        return result;
    }

    /**
     * Order dates carry a year, so most languages read day, month name and year, English in both
     * orders, and Japanese a year-month-day pattern with literal characters plus a month-day
     * fallback. An empty text fails silently; any other failure is reported on the account with
     * the raw text.
     */
    public static Date parseOrderDate(final AmazonAccount account, final String dateText) {
        final String cleanText = cleanDateText(account, dateText);
        final String[] formats;

        switch (account.getLanguage()) {
            case "cs":
            case "de":
            case "es":
            case "fr":
            case "it":
            case "nl":
            case "pl":
            case "tr":
                formats = new String[]{"d MMMMM yyyy"};
                break;
            case "ja":
                formats = new String[]{"yyyy'\u5e74'MM'\u6708'dd", "MM'\u6708'dd"};
                break;
            default:
                formats = new String[]{"MMMMM d y", "d MMMMM y"};
                break;
        }

        final Date orderDate = parseDate(cleanText, formats, account.getLocale(), true);

        if (orderDate == null && StringUtils.isNotEmpty(dateText)) {
            account.addError(ParseIssue.AMAZON_DATE, dateText);
        }

        return orderDate;
    }

    /**
     * Formats for arrival dates: a month-name form plus a digits-only form for texts whose
     * separators cleanDateText removed. Czech keeps spaces instead, so "12. 06. 2023" becomes "12
     * 06 2023" for "dd M yyyy".
     */
    public static String[] getDateFormats(final AmazonAccount account) {
        switch (account.getLanguage()) {
            case "cs":
                return new String[]{"d MMMMM y", "dd M yyyy"};
            case "de":
            case "es":
            case "fr":
            case "it":
            case "nl":
            case "pl":
            case "tr":
                return new String[]{"d MMMMM y", "ddMMyyyy"};
            case "ja":
                return new String[]{"M'\u6708'd", "yyyyMMdd"};
            default:
                return new String[]{"MMMMM d y", "d MMMMM y"};
        }
    }

    /**
     * Login helpers and the dialog listeners. Their shared state lives in the two maps below, used
     * by all accounts and keyed by account.identifier().
     */
    public static final class Helper {
        /**
         * Time in milliseconds until which an account's session counts as valid; checkLogin sets
         * it to now plus 600000 ms, ten minutes.
         */
        public static final HashMap<String, Long> sessionExpiry = new HashMap<>();
        /**
         * Accounts with an open captcha, two-factor or security dialog: set by the start methods
         * and removed in each listener's onClose. Only the presence of a key matters; while
         * present, checkLogin fails with CONCURRENT_USER_INPUT and showLoginNotification shows
         * nothing online.
         */
        public static final HashMap<String, Boolean> activeUserInputs = new HashMap<>();

        /**
         * The URL-encoded password is replaced first, so it is still intact when searched; a
         * password that encoding leaves unchanged therefore shows as *SETENC*. A null password
         * leaves the text as it is.
         */
        public static String maskSecrets(final String s, final String password) {
            return password != null ?
                    StringUtils.replace(StringUtils.replace(s, TextUtils.encode(password), "*SETENC*"), password, "*SET*") : s;
        }

        /**
         * Uses the paragraph of the message_error box when it has text, else the first list item
         * of the auth-error box; both searches start from the top of the page.
         */
        public static String parseLoginError(final HtmlScanner scanner) {
            scanner.reset();
            scanner.skipTo("<div id=\"message_error\" class=\"message error\">");
            final String error = TextUtils.stripHtml(scanner.skipTo("<p>", "</div>"), true);

            if (StringUtils.isNotEmpty(error)) {
                return error;
            }

            scanner.reset();
            scanner.skipTo("auth-error-message-box");
            return TextUtils.stripHtml(scanner.findBetween("<li>", "</li>", "</div>"), true);
        }

        /**
         * Handles captcha, security question and verification pages.
         *
         * @return null if the page needs no user input
         */
        public static String handleLoginPage(final AmazonAccount account, final OkHttpClient client, final String html, final String referer, final String tempError, final Context context, final Handler handler, final Runnable listener) throws LoginException, IOException {
            // The first marker found decides, in the listed order, so a page holding both a
            // captcha and an MFA form is handled as a captcha. With a handler the challenge dialog
            // task is posted and "|RETURN|" returned; without one a LoginException of the matching
            // type is thrown.
            final boolean useResult = handler != null;

            // Captcha
            if (StringUtils.containsAny(html, "ap_captcha", "image-captcha")) {
                return handleCaptchaPage(useResult, account, html, "name=\"signIn\"", "guess", "ap/signin", referer, true, context, handler, listener, LoginException.ErrorType.CAPTCHA_DEFAULT);
            }

            // Suspected bot
            if (html.contains("validateCaptcha")) {
                return handleCaptchaPage(useResult, account, html, "method=\"get\" action=\"/errors/", "field-keywords", "errors/validateCaptcha", referer, false, context, handler, listener, LoginException.ErrorType.CAPTCHA_BOT);
            }

            // Captcha within two-factor authentication
            if (html.contains("cvf-captcha")) {
                return handleCaptchaPage(useResult, account, html, "cvf-widget-container", "cvf_captcha_input", "ap/cvf/verify", referer, true, context, handler, listener, LoginException.ErrorType.CAPTCHA_TWOFA);
            }

            // Security question
            if (html.contains("dcq_question")) {
                // The question is the text of every piece up to each following "<div" after the
                // question's span, joined with spaces and trimmed.
                final StringBuilder questionBuilder = new StringBuilder();
                final HtmlScanner dcqScanner = createParser(html);
                dcqScanner.skipTo("\"dcq_question\"");
                dcqScanner.findBetween("<span", ">", "<div");

                while (dcqScanner.hasMore) {
                    final String questionPart = TextUtils.stripHtml(dcqScanner.readUntil("<div"), false);
                    questionBuilder.append(" ");
                    questionBuilder.append(questionPart);
                }

                // With useResult true an empty question gives an error ending in
                // "(DCQ_QUESTIONtrue)".
                final String question = questionBuilder.toString().trim();

                if (StringUtils.isEmpty(question)) {
                    return returnOrThrow(useResult, ResourceText.getString(R.string.ErrorLoggingIn) + " (DCQ_QUESTION" + useResult + ")", null, null, LoginException.ErrorType.UNKNOWN, referer, null, null);
                }

                dcqScanner.reset();
                // The hidden inputs of the security form become the DCQ data, to which
                // SecurityQuestionListener later appends the answer; the exception carries it as
                // param1 and the question as param2.
                final String dcqData = buildFormData(account.getProvider(), dcqScanner, "name=\"ap_dcq_form\"", null, null, true);
                final String dcqError = parseLoginError(dcqScanner);
                return returnOrThrow(useResult, TextUtils.join(ResourceText.getString(R.string.AmazonErrorRequestedSecurity), dcqError, " "), handler,
                        new DcqSubmitTask(context, account, dcqData, referer, question, listener), LoginException.ErrorType.SECURITY, referer, dcqData, question);
            }

            // Two-factor authentication
            if (html.contains("auth-mfa")) {
                // The two-factor form's hidden inputs travel to TwoFactorTask and, without a
                // handler, as the exception's param1.
                final String twoFaData = buildFormData(account.getProvider(), createParser(html), "id=\"auth-mfa-form\"", null, null, true);
                final String twoFa = ResourceText.getString(R.string.AmazonErrorRequested2FA);
                return returnOrThrow(useResult, twoFa, handler, new TwoFactorTask(context, account, twoFaData, referer, twoFa, listener), LoginException.ErrorType.TWOFA, referer, twoFaData, null);
            }

            // Selection of the verification method, SMS is preferred over email
            if (html.contains("\"claimspicker\"")) {
                final Amazon amazon = account.getProvider();
                final HtmlScanner formScanner = createParser(html);
                final String formData = buildFormData(amazon, formScanner, "name=\"claimspicker\"", null, null, true);
                String optionLabel = ResourceText.getString(R.string.Email);
                String option = "email";
                formScanner.reset();

                // Scans every option: the first sms option is taken at once with its label, or
                // "SMS" when the label is empty. Email options only update the label, and when no
                // sms option appears the plain email option is posted.
                while (formScanner.hasMore) {
                    final String optionValue = formScanner.findBetween("name=\"option\" value=\"", "\"");

                    if (StringUtils.startsWith(optionValue, "sms")) {
                        option = TextUtils.encode(optionValue);
                        optionLabel = formScanner.findBetween("a-radio-label\">", "</");

                        if (StringUtils.isEmpty(optionLabel)) {
                            optionLabel = "SMS";
                        }

                        break;
                    }

                    if (StringUtils.startsWith(optionValue, "email")) {
                        final String emailLabel = formScanner.findBetween("a-radio-label\">", "</");

                        if (StringUtils.isNotEmpty(emailLabel)) {
                            optionLabel = emailLabel;
                        }
                    }
                }

                // Posts the chosen option to /ap/cvf/verify and feeds the returned page through
                // handleLoginPage again, with the option label as tempError, which the
                // temporary-verification message appends.
                final String data = formData + "&option=" + option;
                final String url = String.format("https://www.amazon.%s/ap/cvf/verify", amazon.getDomainSuffix());
                String lastReferer = referer;
                String verifyPage = "";
                final Request request = createRequest(url, data, referer, account).build();
                final Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

                // The response is closed in finally even when reading the body fails; a
                // non-successful response leaves verifyPage empty and ends in an error tagged with
                // the option and useResult.
                try {
                    if (response.isSuccessful()) {
                        lastReferer = response.request().url().toString();
                        final ResponseBody body = response.body();
                        verifyPage = body == null ? "" : body.string();
                    }
                } finally {
                    response.close();
                }

                return StringUtils.isEmpty(verifyPage)
                        ? returnOrThrow(useResult, ResourceText.getString(R.string.ErrorLoggingIn) + " (REQUEST_VF_" + option + "_" + useResult + ")", null, null, LoginException.ErrorType.UNKNOWN, lastReferer, null, null)
                        : handleLoginPage(account, client, verifyPage, lastReferer, optionLabel, context, handler, listener);
            }

            // Temporary verification
            if (html.contains("fwcim-form")) {
                // Temporary verification uses the hidden inputs of the fwcim form as its form
                // data.
                final HtmlScanner formScanner = createParser(html);
                final String formData = account.getProvider().buildFormQuery(formScanner, "fwcim-form", "<input type=\"hidden\"", ">", true, false, new String[]{"</form>"});
                final String tmp = ResourceText.getString(R.string.AmazonErrorRequestedTempVerification) + " " + tempError;
                return returnOrThrow(useResult, tmp, handler, new TempVerificationTask(context, account, formData, referer, tmp, listener), LoginException.ErrorType.TEMPTWOFA, referer, formData, null);
            }

            // No challenge marker was found; callers then look for a login error text or the
            // signed-in marker.
            return null;
        }

        /**
         * Checks the session cache and pending dialogs, loads the order history, and signs in with
         * the stored form only when that page lacks the signed-in marker. Each failure becomes a
         * LoginException, which is logged and rethrown; the session time is stored only after a
         * successful check.
         */
        public static void checkLogin(final AmazonAccount account, final String debugTag) throws LoginException {
            try {
                logDebug(account, "checkLogin for " + debugTag);
                final String accountIdentifier = account.identifier();
                final Long expirySession = sessionExpiry.get(accountIdentifier);

                // The cache slides: validated at time T and checked again at T plus 9 minutes, the
                // session is extended until T plus 19 minutes without a request.
                if (expirySession != null && expirySession > System.currentTimeMillis()) {
                    logDebug(account, "Valid session cache");
                    sessionExpiry.put(accountIdentifier, System.currentTimeMillis() + 600000L);
                    return;
                }

                // A dialog already waiting for this account stops the login, so no second sign-in
                // competes with it.
                if (activeUserInputs.containsKey(account.identifier())) {
                    throw new LoginException("UserInputHandler active", LoginException.ErrorType.CONCURRENT_USER_INPUT, null, null, null);
                }

                // Every request of this login shares the logging interceptor and the account's
                // persistent cookie jar, so cookies set by one response go with the next request.
                final LoggingInterceptor interceptor = new LoggingInterceptor(account);
                final OkHttpClient.Builder builder = HttpDefaults.newClientBuilder(null, null, false, false, interceptor);
                builder.cookieJar(account.getCookieJar());
                final OkHttpClient client = builder.build();
                String referer = null;

                try {
                    logDebug(account, "Create session");
                    final Amazon amazon = account.getProvider();
                    // The order history filtered to the last 30 days; a quoted "last30" in the
                    // page is the signed-in marker used below.
                    final Request sessionRequest = createRequest(String.format("https://www.amazon.%s/gp/your-account/order-history?digitalOrders=0&orderFilter=last30",
                            amazon.getDomainSuffix()), null, null, account).build();
                    Response response = FirebasePerfOkHttpClient.execute(client.newCall(sessionRequest));
                    String returnValue;

                    try {
                        referer = response.request().url().toString();
                        final ResponseBody body = response.body();
                        // An encrypted page is fetched again by resolveEncryptedPage before being
                        // checked; a missing body counts as empty.
                        returnValue = body != null ? resolveEncryptedPage(body.string(), client, sessionRequest) : "";
                    } finally {
                        response.close();
                    }

                    if (StringUtils.isEmpty(returnValue)) {
                        throw new LoginException(ResourceText.getString(R.string.ErrorLoggingIn) + " (CRT_SESS).", LoginException.ErrorType.UNKNOWN, referer, null, null);
                    }

                    if (returnValue.contains("\"last30\"")) {
                        sessionExpiry.put(accountIdentifier, System.currentTimeMillis() + 600000L);
                        logDebug(account, "User already signed in");
                        return;
                    }

                    final HtmlScanner parser = createParser(returnValue);
                    // Hidden inputs of the signIn form plus the user's email and the account's
                    // cached key as password.
                    String data = buildFormData(amazon, parser, "name=\"signIn\"", account.user, account.getCachedKey(), false);

                    if (StringUtils.isEmpty(data)) {
                        throw new LoginException(ResourceText.getString(R.string.ErrorLoggingIn) + " (LOGINP)", LoginException.ErrorType.UNKNOWN, referer, null, null);
                    }

                    // rememberMe=true is appended with "&" as separator.
                    data = TextUtils.join(data, "rememberMe=true", "&");

                    parser.reset();
                    // The prefetch iframe's URL is taken from the page when it starts with http;
                    // its response is only closed, never read.
                    String prefetchUrl = parser.findBetween("<iframe src=\"", "\"");

                    if (!StringUtils.startsWith(prefetchUrl, "http")) {
                        logDebug(account, "Prefetch: URL not found! Using default...");
                        prefetchUrl = String.format("https://www.amazon.%s/gp/css/order-history/utils/ap-prefetch-iframe.html/ref=ya_prefetch_order_ap", amazon.getDomainSuffix());
                    }

                    final Request prefetchRequest = createRequest(prefetchUrl, null, referer, account).build();
                    response = FirebasePerfOkHttpClient.execute(client.newCall(prefetchRequest));

                    if (response != null) {
                        response.close();
                    }

                    // The sign-in form is posted with the order-history page as referer.
                    final Request signInRequest = createRequest(String.format("https://www.amazon.%s/ap/signin", amazon.getDomainSuffix()), data, referer, account).build();
                    response = FirebasePerfOkHttpClient.execute(client.newCall(signInRequest));

                    try {
                        referer = response.request().url().toString();
                        final ResponseBody body = response.body();
                        returnValue = body != null ? body.string() : "";
                    } finally {
                        response.close();
                    }

                    if (StringUtils.isEmpty(returnValue)) {
                        throw new LoginException(ResourceText.getString(R.string.ErrorLoggingIn) + " (LOGINR)", LoginException.ErrorType.UNKNOWN, referer, null, null);
                    }

                    // Without a handler, handleLoginPage throws a typed LoginException for any
                    // challenge page, so its return value is not needed here.
                    handleLoginPage(account, client, returnValue, referer, null, null, null, null);

                    // Still no "last30" marker means the sign-in failed; the page's error text, or
                    // a generic failure text, becomes an INVALIDDATA error, which isRetryable
                    // reports as final.
                    if (!returnValue.contains("\"last30\"")) {
                        final String error = parseLoginError(createParser(returnValue));
                        throw new LoginException(StringUtils.isEmpty(error) ? ResourceText.getString(R.string.AmazonErrorLoginFailed) : error, LoginException.ErrorType.INVALIDDATA, referer, null, null);
                    }
                } catch (final IOException e) {
                    // Network failures become UNKNOWN errors that keep the last referer reached.
                    throw new LoginException(ResourceText.getString(R.string.ErrorLoggingIn) + " (IOException).", LoginException.ErrorType.UNKNOWN, referer, null, null);
                }

                sessionExpiry.put(accountIdentifier, System.currentTimeMillis() + 600000L);
            } catch (final LoginException e) {
                logDebug(account, "Exception (" + e.getType().name() + "): " + e.getMessage());
                throw e;
            }
        }

        /**
         * Marks the account as waiting for input before the dialog opens; CaptchaInputListener
         * clears the mark in onClose. account.session is filled from account.host on first use and
         * passed to the dialog as its provider.
         */
        public static void startLogin(final Context context, final AmazonAccount account, final String message, final String formData, final String imageUrl, final String path, final String referer, final boolean usePost, final Runnable listener) {
            setUserInputActive(account, true);
            final String title = new StringBuilder().append(account.getProvider().getName()).append(" (").append(account.user).append(")").toString();

            if (account.session == null) {
                account.session = Provider.forName(account.host);
            }

            final Provider provider = account.session;
            final PersistentCookieJar cookieJar = account.getCookieJar();
            final CaptchaInputListener inputListener = new CaptchaInputListener(account, path, referer, usePost, listener);
            new WebLoginDialog(context, title, message, provider, imageUrl, account, cookieJar, formData, inputListener).show();
        }

        /**
         * The dialog shows the message followed by the user in parentheses; the code entered goes
         * to TwoFactorInputListener, which posts it to /ap/ plus action.
         */
        public static void startTwoFactor(final Context context, final AmazonAccount account, final String action, final String codeParameter, final String formData, final String referer, final String message, final Runnable listener) {
            final String prefix = message + " (" + account.user + ")";
            final TwoFactorInputListener inputListener = new TwoFactorInputListener(context, account, action, codeParameter, formData, referer, listener);
            setUserInputActive(account, true);
            final InputDialog dialog = new InputDialog(context, inputListener, null, false);
            dialog.setTitle(R.string.TwoFactorAuth);
            dialog.setMessage(prefix);
            final String hint = ResourceText.getString(R.string.TwoFactorAuthCode);
            dialog.input.setHint(hint);
            dialog.show();
        }

        /**
         * The dialog is pre-filled with the decrypted saved answer; the prompt names the
         * storefront and user and puts the question on a new line.
         */
        public static void startSecurityQuestion(final Context context, final AmazonAccount account, final String data, final String referer, final String question, final Runnable listener) {
            final Provider amazon = account.getProvider();
            final String prefix = ResourceText.getString(R.string.SecurityQuestion) + " " + amazon.getName() + " (" + account.user + "):\n" + question;
            final String encryptedAnswer = account.encryptedAnswer;
            final String savedResponse = SecretUtils.decrypt(encryptedAnswer, encryptedAnswer);
            final SecurityQuestionListener inputListener = new SecurityQuestionListener(context, account, data, referer, listener);
            setUserInputActive(account, true);
            final InputDialog dialog = new InputDialog(context, inputListener, savedResponse, true);
            dialog.setTitle(R.string.SecurityQuestion);
            dialog.setMessage(prefix);
            final String hint = ResourceText.getString(R.string.Response);
            dialog.input.setHint(hint);
            dialog.show();
        }

        /**
         * Finds the captcha image inside the form matched by formLocator and builds the form data
         * that the answer is appended to; with useResult it posts a CaptchaTask, otherwise it
         * throws a LoginException of notificationType carrying the form data and image URL.
         */
        public static String handleCaptchaPage(final boolean useResult, final AmazonAccount account, final String pageContent, final String formLocator, final String captchaLocator, final String path, final String referer, final boolean usePost, final Context context, final Handler handler, final Runnable listener, final LoginException.ErrorType notificationType) throws LoginException {
            final HtmlScanner captchaParser = createParser(pageContent);

            // Advances to the form whose opening tag text contains formLocator, or to the end of
            // the page.
            while (captchaParser.hasMore && !StringUtils.contains(captchaParser.skipTo("<form"), formLocator)) {
                // Skip to the form
            }

            String captchaImage;

            // Find the first source within the form that is not a script
            do {
                // An exhausted scanner yields an empty image, which ends in an AP_CAPTCHA error.
                if (!captchaParser.hasMore) {
                    captchaImage = "";
                    break;
                }

                captchaImage = TextUtils.stripHtml(captchaParser.findBetween(" src=\"", "\"", "</form>"), false);
            } while (StringUtils.contains(captchaImage, ".js"));

            if (StringUtils.isEmpty(captchaImage)) {
                return returnOrThrow(useResult, ResourceText.getString(R.string.ErrorLoggingIn) + " (AP_CAPTCHA" + useResult + ")", null, null, LoginException.ErrorType.UNKNOWN, referer, null, null);
            }

            captchaParser.reset();
            // The data ends with "&rememberMe=true&" and the empty captcha field, so the answer
            // appended later fills it, e.g. "...&rememberMe=true&guess=" plus the encoded answer.
            final String captchaData = buildFormData(account.getProvider(), captchaParser, formLocator, account.user, account.getCachedKey(), false) + "&rememberMe=true&" + captchaLocator + "=";

            return returnOrThrow(useResult, TextUtils.join(ResourceText.getString(R.string.AmazonErrorRequestedCaptcha), parseLoginError(captchaParser), " "), handler,
                    new CaptchaTask(context, account, captchaParser, captchaData, captchaImage, path, referer, usePost, listener), notificationType, referer, captchaData, captchaImage);
        }

        /**
         * Three outcomes: without useResult the error is thrown; with a handler and task the task
         * is posted and "|RETURN|" returned; otherwise the message itself is returned.
         */
        public static String returnOrThrow(final boolean useResult, final String errorMessage, final Handler handler, final Runnable task, final LoginException.ErrorType errorType, final String lastReferer, final String param1, final String param2) throws LoginException {
            if (!useResult) {
                throw new LoginException(errorMessage, errorType, lastReferer, param1, param2);
            }

            if (handler != null && task != null) {
                try {
                    // A failing post is reported to the crash reporter, and "|RETURN|" is still
                    // returned.
                    handler.post(task);
                } catch (final Exception e) {
                    CrashReporter.getInstance().recordException(e);
                }

                return "|RETURN|";
            }

            return errorMessage;
        }

        /**
         * The retry appends "&disableCsd=no-js" with "&", so the original URL must already have a
         * query, as the order-history URL in checkLogin has. If the retry isn't successful or has
         * no body, the first content is returned.
         */
        public static String resolveEncryptedPage(String content, final OkHttpClient client, final Request originalRequest) throws IOException {
            // Request the page again without client-side decryption
            if (StringUtils.contains(content, "csd-encrypted-")) {
                final Request.Builder builder = originalRequest.newBuilder();
                builder.url(originalRequest.url() + "&disableCsd=no-js");
                final Request request = builder.build();
                final Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

                try {
                    if (response.isSuccessful()) {
                        final ResponseBody body = response.body();

                        if (body != null) {
                            content = body.string();
                        }
                    }
                } finally {
                    response.close();
                }
            }

            return content;
        }

        /**
         * Online, a notification task runs on the activity's UI thread; offline, a notification is
         * built directly for the types that need user input.
         */
        public static void showLoginNotification(final Activity activity, final AmazonAccount account, final LoginException errorException, final Runnable task) {
            if (NetworkState.isOnline(Deliveries.getAppContext(), false)) {
                // Nothing is shown without an activity or while a dialog for this account is open.
                if (activity == null || activeUserInputs.containsKey(account.identifier())) {
                    return;
                }

                activity.runOnUiThread(new LoginNotificationTask(activity, account, errorException, task));
                return;
            }

            final String tempNotify;

            // UNKNOWN, INVALIDDATA and CONCURRENT_USER_INPUT fall to the default case and return
            // without a notification.
            switch (errorException.getType()) {
                case CAPTCHA_DEFAULT:
                case CAPTCHA_BOT:
                case CAPTCHA_TWOFA:
                    tempNotify = ResourceText.getString(R.string.AmazonErrorRequestedCaptcha);
                    break;
                case SECURITY:
                    tempNotify = ResourceText.getString(R.string.AmazonErrorRequestedSecurity);
                    final String encryptedAnswer = account.encryptedAnswer;
                    final String savedResponse = SecretUtils.decrypt(encryptedAnswer, encryptedAnswer);

                    // Answer the security question with the saved response
                    if (!StringUtils.isEmpty(savedResponse)) {
                        // For SECURITY, param1 holds the DCQ form data and lastReferer the page it
                        // came from; activity may be null here, and the listener then uses the
                        // application context.
                        new SecurityQuestionListener(activity, account, errorException.getParam1(), errorException.getLastReferer(), task).onInput(savedResponse, true);
                    }
                    break;
                case TWOFA:
                    tempNotify = ResourceText.getString(R.string.AmazonErrorRequested2FA);
                    break;
                case TEMPTWOFA:
                    tempNotify = ResourceText.getString(R.string.AmazonErrorRequestedTempVerification);
                    break;
                default:
                    tempNotify = null;
                    break;
            }

            if (tempNotify == null) {
                return;
            }

            final String notificationText = tempNotify + " (" + account.user + ")";
            final String providerName = account.getProvider().getName();

            // Tapping the notification opens LaunchActivity with the refresh-all action, and
            // autoCancel removes the notification.
            final Intent intent = new Intent(Deliveries.getAppContext(), LaunchActivity.class);
            intent.setAction("de.mirezo.deliveries.REFRESH_ALL");
            final PendingIntent pendingIntent = PendingIntent.getActivity(Deliveries.getAppContext(), 0, intent, IntentFlags.FLAGS);

            final NotificationCompat.Builder notificationBuilder = UiHelper.createNotification(Deliveries.getAppContext(), "channel_service", providerName, false, pendingIntent);
            notificationBuilder.setContentText(notificationText);
            notificationBuilder.setAutoCancel(true);
            final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(notificationBuilder);
            style.setBigContentTitle(providerName);
            style.bigText(notificationText);
            notificationBuilder.setStyle(style);

            UiHelper.showNotification(UiHelper.getNotificationManager(), "de.mirezo.deliveries.NOTIFICATION_AMAZON", 25, notificationBuilder.build());
        }

        /**
         * Logs only while the provider's developerLog is set; the text is followed by provider
         * name and user.
         */
        public static void logDebug(final AmazonAccount account, final String logText) {
            if (!account.getProvider().developerLog) {
                return;
            }

            final String logOutput = TextUtils.joinWrapped(logText, TextUtils.join(account.getProvider().getName(), account.user, "/"), " (", ")");
            Logger.get(Deliveries.getAppContext()).error(logOutput);
        }

        /**
         * Finds the first form whose tag text contains formLocator; without one, form is empty.
         * buildFormQuery then collects the hidden inputs of that form up to "</form>".
         */
        public static String buildFormData(final Amazon amazon, final HtmlScanner parser, final String formLocator, final String email, final String password, final boolean appendOnly) {
            String form;

            do {
                if (!parser.hasMore) {
                    form = "";
                    break;
                }

                form = parser.skipTo("<form");
            } while (!StringUtils.contains(form, formLocator));

            // buildFormQuery searches the page from the top, so the position left by the form
            // search must be reset.
            parser.reset();
            String data = amazon.buildFormQuery(parser, form, "<input type=\"hidden\"", ">", appendOnly, false, new String[]{"</form>"});

            // Add email and password fields
            if (StringUtils.isNotEmpty(email)) {
                // Email and password are added URL-encoded, each only when the same parameter with
                // the same value isn't already in the data, so a hidden input holding the encoded
                // email isn't duplicated.
                final String param = "email=" + TextUtils.encode(email);

                if (!StringUtils.contains(data, param)) {
                    data = TextUtils.join(data, param, "&");
                }
            }

            if (StringUtils.isNotEmpty(password)) {
                final String param = "password=" + TextUtils.encode(password);

                if (!StringUtils.contains(data, param)) {
                    data = TextUtils.join(data, param, "&");
                }
            }

            return data;
        }

        /**
         * Putting each tag on its own line lets the line-based skipTo and readUntil calls see
         * single elements. Empty input yields an empty scanner instead of failing in replaceAll.
         */
        public static HtmlScanner createParser(final String html) {
            // "<a>  <b>" becomes "<a>\n<b>", and "<a><b>" also becomes "<a>\n<b>", since the
            // whitespace between tags may be empty.
            if (StringUtils.isEmpty(html)) {
                return new HtmlScanner("");
            }

            // Put every tag on its own line
            return new HtmlScanner(html.replaceAll(">[\\s]*<", ">\n<"));
        }

        /**
         * Every login request uses the same desktop browser headers; data turns it into a form
         * POST, otherwise it stays a GET.
         */
        public static Request.Builder createRequest(final String url, final String data, final String referer, final AmazonAccount account) {
            final Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.header("User-Agent",
                    "Mozilla/5.0 (X11; Linux x86_64 AppleWebKit/537.36 (KHTML, like Gecko) Chrome/102.0.5005.63 Safari/537.36");
            requestBuilder.header("Connection", "keep-alive");
            requestBuilder.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            // The account language comes first with English fallbacks, e.g.
            // "de,en-US;q=0.8,en;q=0.6".
            requestBuilder.header("Accept-Language", account.getLanguage() + ",en-US;q=0.8,en;q=0.6");

            if (referer != null) {
                requestBuilder.header("Referer", referer);
            }

            if (data != null) {
                requestBuilder.post(RequestBody.create(data, HttpDefaults.FORM));
            }

            return requestBuilder;
        }

        public static void setUserInputActive(final AmazonAccount account, final boolean active) {
            final HashMap<String, Boolean> inputs = activeUserInputs;

            if (active) {
                inputs.put(account.identifier(), Boolean.TRUE);
            } else {
                inputs.remove(account.identifier());
            }
        }

        /**
         * Logs each exchange with secrets masked when developer logging is on, and keeps the
         * account's language up to date from each response.
         */
        public static final class LoggingInterceptor implements Interceptor {
            public final AmazonAccount account;

            public LoggingInterceptor(final AmazonAccount account) {
                this.account = account;
            }

            @Override
            public final Response intercept(final Interceptor.Chain chain) throws IOException {
                final AmazonAccount account = this.account;
                // The cached key is the password to mask in every logged part.
                final String password = account.getCachedKey();
                final boolean developerLog = account.getProvider().developerLog;
                final StringBuilder debugBuilder = new StringBuilder();
                final Request request = chain.request();

                if (developerLog) {
                    debugBuilder.append("--------------------------------------------\nRequest (");
                    debugBuilder.append(DateParser.format(new Date()));
                    debugBuilder.append("): ");
                    debugBuilder.append(Helper.maskSecrets(request.url().toString(), password));
                    debugBuilder.append("\n");
                    debugBuilder.append(Helper.maskSecrets(request.headers().toString(), password));

                    final RequestBody requestBody = request.body();

                    if (requestBody != null) {
                        final Buffer bodyBuffer = new Buffer();

                        try {
                            requestBody.writeTo(bodyBuffer);
                        } catch (final Exception e) {
                            // The body is only written for the log
                        }

                        debugBuilder.append("\nBody: ");
                        debugBuilder.append(Helper.maskSecrets(new String(bodyBuffer.readByteArray()), password));
                    }
                }

                // The request is sent after its log text is built.
                final Response response = chain.proceed(request);

                // peekBody(Long.MAX_VALUE) copies the whole body without consuming it, so the
                // caller can still read the response.
                if (developerLog) {
                    Logger.get(Deliveries.getAppContext()).error(
                            debugBuilder.append("\n-----\nResponse (").append(DateParser.format(new Date())).append("): \nCode: ")
                                    .append(response.code()).append("\n").append(Helper.maskSecrets(response.headers().toString(), password))
                                    .append("\nBody:\n")
                                    .append(Helper.maskSecrets(response.peekBody(Long.MAX_VALUE).string(), password)).toString());
                }

                // Without a stored language, the storefront's language code is the starting value,
                // so a first detection equal to it doesn't save the account store.
                String originalLanguage = account.language;

                if (originalLanguage == null) {
                    originalLanguage = account.getProvider().getLanguageCode();
                }

                // Sources in order: the content-language header, then the request's cookies, then
                // the lang attribute of the HTML.
                final String language = response.header("content-language");

                if (StringUtils.isNotEmpty(language)) {
                    account.setLanguage(language);
                } else {
                    // Find the language without header
                    account.setLanguageFromCookies(request.header("cookie"));

                    if (StringUtils.isEmpty(account.language)) {
                        // Only the first 102400 bytes (100 KiB) of the body are peeked for the
                        // html lang attribute.
                        final String htmlLanguage = StringUtils.substringBetween(response.peekBody(102400L).string(), "<html lang=\"", "\"");

                        if (StringUtils.isNotEmpty(htmlLanguage)) {
                            account.setLanguage(htmlLanguage);
                        }
                    }
                }

                // The store is saved only when the language changed; a JSON failure is recorded
                // and the store is marked dirty instead.
                if (StringUtils.isNotEmpty(account.language) && !StringUtils.equals(originalLanguage, account.language)) {
                    try {
                        AccountStore.getInstance().save();
                    } catch (final JSONException e) {
                        CrashReporter.getInstance().recordException(e);
                        AccountStore.getInstance().setDirty(true);
                    }
                }

                return response;
            }
        }

        /**
         * Completes an enqueued answer submission on OkHttp's callback thread and passes the
         * outcome to the main thread through handler; a new challenge page is handed on to the
         * next dialog.
         */
        public static final class LoginCallback implements Callback {
            public final Context context;
            public final AmazonAccount account;
            public final String message;
            public final Runnable listener;
            public final Handler handler;

            public LoginCallback(final Context context, final AmazonAccount account, final String message, final Runnable listener) {
                this.context = context;
                this.account = account;
                this.message = message;
                this.listener = listener;
                // Tasks posted through this handler run on the main thread.
                this.handler = new Handler(Looper.getMainLooper());
            }

            @Override
            public final void onResponse(final Call call, final Response response) throws IOException {
                // A non-successful response is handled like a network failure.
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException());
                    return;
                }

                final ResponseBody body = response.body();
                final String html;

                if (body == null) {
                    html = "";
                } else {
                    html = body.string();
                }

                // The body is read completely before the response is closed.
                response.close();

                final Handler handler = this.handler;
                String error;

                if (StringUtils.isEmpty(html)) {
                    error = Helper.parseLoginError(new HtmlScanner(html));

                    if (StringUtils.isEmpty(error)) {
                        error = ResourceText.getString(R.string.ErrorLoggingIn) + " (#10)";
                    }
                } else {
                    error = null;

                    try {
                        // This client has no interceptor, so pages of follow-up challenges are
                        // neither logged nor used to update the language.
                        final OkHttpClient.Builder builder = HttpDefaults.newClientBuilder(null, null, false, false, null);
                        builder.cookieJar(account.getCookieJar());
                        final OkHttpClient client = builder.build();
                        // With a handler, a further challenge is posted as a dialog task and
                        // "|RETURN|" returned, which ends this callback.
                        error = Helper.handleLoginPage(account, client, html, response.request().url().toString(), null, context, handler, listener);

                        if (StringUtils.startsWith(error, "|RETURN|")) {
                            return;
                        }
                    } catch (final LoginException e) {
                        // Not thrown while a handler is given
                    }

                    // Null means the page had no challenge; its login error text is used, which
                    // may be empty.
                    if (error == null) {
                        error = Helper.parseLoginError(new HtmlScanner(html));
                    }
                }

                handler.post(new ErrorTask(this, error));
            }

            @Override
            public final void onFailure(final Call call, final IOException e) {
                // Any failure hands this callback to ListenerPostTask on the main thread.
                handler.post(new ListenerPostTask(this));
            }
        }

        /**
         * Submits a two-factor code. Without a context the application context is used, as
         * showLoginNotification may pass none.
         */
        public static final class TwoFactorInputListener implements InputDialog.Listener {
            public Context context;
            public final AmazonAccount account;
            public final String action;
            public final String codeParameter;
            public final String formData;
            public final String referer;
            public final Runnable listener;

            public TwoFactorInputListener(final Context context, final AmazonAccount account, final String action, final String codeParameter, final String formData, final String referer, final Runnable listener) {
                this.context = context;

                if (context == null) {
                    this.context = Deliveries.getAppContext();
                }

                this.account = account;
                this.action = action;
                this.codeParameter = codeParameter;
                this.formData = formData;
                this.referer = referer;
                this.listener = listener;
            }

            @Override
            public final void onClose() {
                Helper.setUserInputActive(account, false);
            }

            @Override
            public final void onFinish() {
                UiHelper.hideProgress();
            }

            @Override
            public final void onInput(final String userInput, final boolean commit) {
                final Context context = this.context;
                UiHelper.showProgress(context, R.string.Loading, R.string.Loading_, true, null);

                // codeParameter is appended as it stands, so it must bring its own "&" and "=";
                // with "&code=" and the code 123456 the data is formData plus "&code=123456".
                final String taskData = formData + codeParameter + TextUtils.encode(userInput);
                // This text travels as LoginCallback.message.
                final String tempLoginError = context.getString(R.string.AmazonSecuritySuccessful) + " "
                        + context.getString(R.string.AmazonPleaseLogInAgain);
                final AmazonAccount acct = account;
                final OkHttpClient.Builder builder = HttpDefaults.newClientBuilder(null, null, false, false, new LoggingInterceptor(acct));
                builder.cookieJar(acct.getCookieJar());
                final OkHttpClient client = builder.build();
                // action is appended to /ap/ as given.
                final Request request = Helper.createRequest(String.format("https://www.amazon.%s/ap/" + action, acct.getProvider().getDomainSuffix()), taskData, referer, acct).build();
                FirebasePerfOkHttpClient.enqueue(client.newCall(request),
                        new LoginCallback(context, acct, tempLoginError, listener));
            }
        }

        /**
         * Submits a captcha answer from the web login dialog, by GET or POST as the captcha page
         * required.
         */
        public static final class CaptchaInputListener implements WebLoginDialog.Listener {
            public final AmazonAccount account;
            public final String path;
            public final String referer;
            public final boolean usePost;
            public final Runnable listener;

            public CaptchaInputListener(final AmazonAccount account, final String path, final String referer, final boolean usePost, final Runnable listener) {
                this.account = account;
                this.path = path;
                this.referer = referer;
                this.usePost = usePost;
                this.listener = listener;
            }

            @Override
            public final void onClose() {
                Helper.setUserInputActive(account, false);
            }

            @Override
            public final void onFinish() {
                UiHelper.hideProgress();
            }

            @Override
            public final void onCancel() {
            }

            @Override
            public final void onInput(final Context context, final Delivery delivery, final int type, final String userInput, final String captchaData) {
                String postData = null;
                UiHelper.showProgress(context, R.string.Loading, R.string.Loading_, true, null);

                final String taskData = captchaData + TextUtils.encode(userInput);
                final String tempLoginError = context.getString(R.string.AmazonCaptchaSuccessful) + " "
                        + context.getString(R.string.AmazonPleaseLogInAgain);
                final AmazonAccount acct = account;
                final OkHttpClient.Builder builder = HttpDefaults.newClientBuilder(null, null, false, false, new LoggingInterceptor(acct));
                builder.cookieJar(acct.getCookieJar());
                final OkHttpClient client = builder.build();
                // path is the page-relative path given by handleCaptchaPage, e.g.
                // errors/validateCaptcha for the bot check.
                String taskUrl = String.format("https://www.amazon.%s/%s", acct.getProvider().getDomainSuffix(), path);

                // Send the captcha as query or as form data
                if (!usePost) {
                    // For GET the data becomes the query, e.g. .../errors/validateCaptcha?
                    // followed by the form data and field-keywords plus the answer, so path must
                    // not carry a query of its own.
                    taskUrl = taskUrl + "?" + taskData;
                } else {
                    postData = taskData;
                }

                final Request request = Helper.createRequest(taskUrl, postData, referer, acct).build();
                FirebasePerfOkHttpClient.enqueue(client.newCall(request),
                        new LoginCallback(context, acct, tempLoginError, listener));
            }
        }

        /**
         * Submits the answer to the security question and can store it for later automatic
         * answers.
         */
        public static final class SecurityQuestionListener implements InputDialog.Listener {
            public Context context;
            public final AmazonAccount account;
            public final String formData;
            public final String referer;
            public final Runnable listener;

            public SecurityQuestionListener(final Context context, final AmazonAccount account, final String formData, final String referer, final Runnable listener) {
                this.context = context;

                if (context == null) {
                    this.context = Deliveries.getAppContext();
                }

                this.account = account;
                this.formData = formData;
                this.referer = referer;
                this.listener = listener;
            }

            @Override
            public final void onClose() {
                Helper.setUserInputActive(account, false);
            }

            @Override
            public final void onFinish() {
                UiHelper.hideProgress();
            }

            @Override
            public final void onInput(final String userInput, final boolean commit) {
                final AmazonAccount account = this.account;

                // Store the answer only if it should be remembered
                if (commit) {
                    // The stored answer is what startSecurityQuestion pre-fills and what
                    // showLoginNotification submits on its own while offline.
                    account.encryptedAnswer = SecretUtils.encrypt(userInput, userInput);
                } else {
                    account.encryptedAnswer = SecretUtils.encrypt(null, null);
                }

                // A failed save is only recorded; the answer is still submitted.
                try {
                    AccountStore.getInstance().save();
                } catch (final JSONException e) {
                    CrashReporter.getInstance().recordException(e);
                }

                final Context context = this.context;
                UiHelper.showProgress(context, R.string.Loading, R.string.Loading_, true, null);

                // The answer is appended to the DCQ form data as dcq_question_subjective_1.
                final String taskData = String.format("%s&dcq_question_subjective_1=%s", formData, TextUtils.encode(userInput));
                final String tempLoginError = context.getString(R.string.AmazonSecuritySuccessful) + " "
                        + context.getString(R.string.AmazonPleaseLogInAgain);
                final OkHttpClient.Builder builder = HttpDefaults.newClientBuilder(null, null, false, false, new LoggingInterceptor(account));
                builder.cookieJar(account.getCookieJar());
                final OkHttpClient client = builder.build();
                final Request request = Helper.createRequest(String.format("https://www.amazon.%s/ap/dcq", account.getProvider().getDomainSuffix()), taskData, referer, account).build();
                FirebasePerfOkHttpClient.enqueue(client.newCall(request),
                        new LoginCallback(context, account, tempLoginError, listener));
            }
        }

        /**
         * Class for storing and separating login errors.
         */
        public static class LoginException extends Exception {
            private static final long serialVersionUID = -7378410343910786521L;

            /**
             * Param1 and param2 depend on the type: for captchas the form data and image URL, for
             * SECURITY the form data and question, for TWOFA and TEMPTWOFA the form data and null.
             */
            private ErrorType mType;
            private String mLastReferer;
            private String mParam1;
            private String mParam2;

            public LoginException(final String message, final ErrorType type, final String lastReferer, final String param1, final String param2) {
                super(message);

                mType = type;
                mLastReferer = lastReferer;
                mParam1 = param1;
                mParam2 = param2;
            }

            public final String getLastReferer() {
                return mLastReferer;
            }

            public final String getParam1() {
                return mParam1;
            }

            public final String getParam2() {
                return mParam2;
            }

            public final ErrorType getType() {
                return mType;
            }

            /**
             * True for every type that waits on user input or on an open dialog; UNKNOWN and
             * INVALIDDATA are final, and fetchBody then stores the message on the delivery.
             */
            public final boolean isRetryable() {
                switch (mType) {
                    case CAPTCHA_DEFAULT:
                    case CAPTCHA_BOT:
                    case CAPTCHA_TWOFA:
                    case SECURITY:
                    case TWOFA:
                    case TEMPTWOFA:
                    case CONCURRENT_USER_INPUT:
                        return true;
                    default:
                        return false;
                }
            }

            public enum ErrorType {
                UNKNOWN,
                CAPTCHA_DEFAULT,
                CAPTCHA_BOT,
                CAPTCHA_TWOFA,
                SECURITY,
                TWOFA,
                TEMPTWOFA,
                INVALIDDATA,
                CONCURRENT_USER_INPUT
            }
        }
    }
}
