/*
 * Looks up an eBay order by its order id through the GetOrders call and turns the XML reply into
 * statuses, details, child deliveries and an estimated date. getRequestBody puts the tracking id
 * into the request body, and prepareHeaders adds the headers with the token of the account that
 * matches the delivery's login email. onResponse walks the reply with a pull parser and hands each
 * known element to a parse helper; the helpers for nested elements read up to their own end tag.
 * Shipment tracking statuses are collected and dated only after parsing ends, while the other
 * helpers add statuses and details at once. An Ack of Failure sets the delivery's error, and for
 * auth error codes it flags the account for relogin, which getRedirectUrl then reports.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;
import android.util.Xml;

import logging.Logger;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.AccountStore;
import de.mirezo.deliveries.data.EbayAccount;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.network.HttpDefaults;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import storage.DeliveryDetailStore;
import storage.DeliveryStore;
import storage.StatusFactory;
import storage.TrackingNumbers;

import xml.XmlText;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import helpers.DateParser;
import helpers.ResourceText;
import helpers.TextUtils;

import settings.Prefs;

import tasks.ParseCallback;

import yc.EbayApi;

public class Ebay extends Provider {
    
    /**
     * Public static field under the name Android looks up when it rebuilds a Parcelable type from
     * a Parcel.
     */
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    @Override
    public String getUrl(final Delivery _delivery, final int _position, final String _dataBefore) {
        // The same endpoint serves every delivery; the order to fetch is chosen by the request
        // body, not by the URL.
        return "https://api.ebay.com/ws/api.dll";
    }

    @Override
    public int getTrackingIdLabel() {
        // The tracking id of an eBay delivery is the eBay order id, so the input field is labelled
        // that way.
        return R.string.OrderId;
    }

    @Override
    public void onResponse(final String _data, final Delivery _delivery, final int _position, final ParseCallback<?, ?, ?> _parseCallback) {
        // The error fields are only gathered while parsing; the failure is acted on after all
        // collected statuses have been added.
        boolean failure = false;
        String shortMessage = null;
        String errorCode = null;

        // Shipment statuses are kept here instead of being added at once, so that after parsing
        // each can be given its own increasing timestamp.
        final var statuses = new ArrayList<Status>();
        // Existing details for this delivery position are loaded once and passed to the helpers
        // that call addOrMergeDetail, so that repeated details are merged against this list.
        final var history = DeliveryDetailStore.load(_delivery.getId(), _position, false);

        final var parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // Whitespace before the XML declaration makes a pull parser fail, so the reply is
            // trimmed first.
            parser.setInput(new StringReader(_data.trim()));
            // nextTag moves to the first tag. After that, next() visits every event; helpers that
            // consume a subtree leave the parser on their end tag, and the loop goes on from
            // there.
            for (int eventType = parser.nextTag(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Elements not named here are skipped but their children are still visited, so
                    // a listed element is found at any depth. Names such as Status only count
                    // inside the checkout helper.
                    switch (parser.getName()) {
                        case "Ack":
                            // Any Ack value other than Failure clears the flag; if several Ack
                            // elements appear, the last one decides.
                            failure = "Failure".equals(XmlText.readText(parser));
                            break;
                        case "ShortMessage":
                            // If the reply holds several errors, the last ShortMessage and the
                            // last ErrorCode are the ones kept.
                            shortMessage = XmlText.readText(parser);
                            break;
                        case "ErrorCode":
                            errorCode = XmlText.readText(parser);
                            break;
                        case "ShipmentTrackingDetails": {
                            // Null comes back when the carrier or the number is missing, or when
                            // no provider exists for the mapped id.
                            final var parsedStatus = parseShipmentTracking(parser, _delivery, _position);
                            if (parsedStatus != null) {
                                statuses.add(parsedStatus);
                            }
                            break;
                        }
                        case "CheckoutStatus":
                            parseCheckoutStatus(parser, _delivery, _position, history);
                            break;
                        case "BuyerUserID":
                            parseUserName(parser, _delivery, true, _position, history);
                            break;
                        case "SellerUserID":
                            parseUserName(parser, _delivery, false, _position, history);
                            break;
                        case "ShippedTime":
                            // eBay times end in a literal Z, so "GMT" is appended and the trailing
                            // z of the pattern reads it as the zone; the parsed time then dates
                            // the marked-shipped status.
                            addStatusParams(DateParser.parse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'z", XmlText.readText(parser)+"GMT"), ResourceText.getString(R.string.EbayMarkedShipped), null, _delivery.getId(), _position, false, true);
                            break;
                        case "ShippingPackageInfo":
                            parseShippingPackageInfo(parser, _delivery, _position);
                            break;
                        case "BuyerCheckoutMessage":
                            // The buyer's note gets the localized label and a colon in front, so
                            // it stands out in the status list.
                            parseBuyerMessage(parser, _delivery, _position, ResourceText.getString(R.string.EbayBuyerMessage)+": ");
                            break;
                        case "ShippingAddress":
                            parseShippingAddress(parser, _delivery, _position, history);
                            break;
                    }
                }
            }
        } catch (final XmlPullParserException _e) {
            Logger.get(Deliveries.getAppContext()).error(getName(), "XmlPullParserException", _e);
        } catch (final IOException _e) {
            Logger.get(Deliveries.getAppContext()).error(getName(), "IOException", _e);
        }

        // Each status gets one more millisecond so the order is kept
        int addedMillis = 1;
        for (final var status : statuses) {
            // The base is the current time, not a parsed time. Three collected statuses get now+1,
            // now+2 and now+3 ms, in the order their elements appeared.
            final var cal = new Date(System.currentTimeMillis() + (addedMillis++));
            status.set(Status.DATE, DateParser.format(cal));
            addStatus(status, false, false);
        }

        if (failure) {
            // The delivery error joins the short message and the error code, with " (" and ")"
            // given as the wrappers.
            final var error = TextUtils.joinWrapped(shortMessage, errorCode, " (", ")");
            _delivery.set(Delivery.ERROR, error);
            // For auth error codes the account is flagged, so getRedirectUrl returns the relogin
            // message. The cast expects the store to hold an EbayAccount for an eBay delivery.
            if (EbayApi.isAuthError(errorCode)) {
                final var account = AccountStore.getInstance().getAccount(_delivery);
                if (account != null) {
                    ((EbayAccount) account).setReloginRequired(true);
                }
            } else {
                // Other error codes are only logged; the error text has already been set on the
                // delivery above.
                Logger.get(Deliveries.getAppContext()).error("eBay: Unhandled error code: " + errorCode + " | " + shortMessage);
            }
        }
    }

    @Override
    public int getId() {
        // This string resource id also serves as the provider id, the same kind of id that
        // parseShipmentTracking passes to Provider.forId.
        return R.string.Ebay;
    }

    @Override
    public String getDescription() {
        return ResourceText.getString(R.string.EbayProviderNote);
    }

    @Override
    public RequestBody getRequestBody(final Delivery _delivery, final int _position, final String _dataBefore) {
        // Asks GetOrders for exactly one order, whose OrderID is the delivery's tracking id at
        // this position.
        final var data = EbayApi.buildRequest("GetOrders", "<OrderIDArray><OrderID>" + TrackingNumbers.getTrackingId(_delivery, _position, false, false) + "</OrderID></OrderIDArray>");
        // The body is sent with the XML media type, to match the XML request that EbayApi built.
        return RequestBody.create(data, HttpDefaults.XML);
    }

    @Override
    public void prepareHeaders(final Request.Builder _headers, final String _dataBefore, final Delivery _delivery, final int _position) {
        // The account is found by this provider's name and the login email stored on the delivery,
        // and its token authorizes the call.
        final var account = (EbayAccount) AccountStore.getInstance().getAccount(getName(), TrackingNumbers.getLoginEmail(_delivery, _position, false));
        EbayApi.addHeaders(_headers, "GetOrders", account.getToken(null));
    }

    @Override
    public boolean isBorderfree() {
        // Checked in parseShipmentTracking: a provider that reports borderfree gets no automatic
        // child delivery.
        return true;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerEbayTextColor;
    }

    @Override
    public String getUserAgent() {
        return HttpDefaults.getUserAgent();
    }

    @Override
    public boolean supportsHistory() {
        // Returning false tells the base class that this provider keeps no history, even though
        // onResponse loads and merges details.
        return false;
    }

    @Override
    public String getExtraParam(final String _name, final String _currentValue) {
        // Checks an extra parameter value: a non-null result is the error message for an unknown
        // account, and null means a matching account exists. The parameter name is not used.
        final var account = AccountStore.getInstance().getAccount(getName(), _currentValue);
        if (account == null) {
            return ResourceText.getString(R.string.EbayAccountNotFound);
        }
        return null;
    }

    @Override
    public boolean isDuplicate(final Delivery _delivery, final int _position) {
        // Duplicate detection depends only on the base class's check of when the delivery was
        // created.
        return isCreatedWithin(_delivery, _position);
    }

    /**
     * Reads the user id text of a BuyerUserID or SellerUserID element and adds it as a Buyer or
     * Seller detail. It is skipped when empty, or when it equals the delivery's stored login
     * value.
     */
    public final void parseUserName(final XmlPullParser _parser, final Delivery _delivery, final boolean _buyer, final int _position, final List<DeliveryDetail> _history) throws IOException, XmlPullParserException {
        final var name = XmlText.readText(_parser);
        final var label = ResourceText.getString(_buyer ? R.string.EbayBuyer : R.string.EbaySeller);
        if (StringUtils.isNotEmpty(name) && !name.equals(TrackingNumbers.getLoginEmail(_delivery, _position, false))) {
            addOrMergeDetail(DeliveryDetailStore.createFrom(_delivery.getId(), _position, label, name), _delivery, _history);
        }
    }

    /**
     * Reads the CheckoutStatus subtree up to its end tag. It then adds a payment method detail and
     * a status dated by LastModifiedTime, but only when all four fields were found.
     */
    public final void parseCheckoutStatus(final XmlPullParser _parser, final Delivery _delivery, final int _position, final List<DeliveryDetail> _history) throws IOException, XmlPullParserException {
        String completeStatus = null;
        String eBayPaymentStatus = null;
        String paymentMethod = null;
        Date lastModifiedDate = null;

        // The label lets the end-tag check leave the whole loop; a plain break would only leave
        // the switch.
        parsing:
        for (int eventType = _parser.nextTag(); eventType != XmlPullParser.END_DOCUMENT; eventType = _parser.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    switch (_parser.getName()) {
                        case "Status":
                            completeStatus = XmlText.readText(_parser);
                            break;
                        case "eBayPaymentStatus":
                            eBayPaymentStatus = XmlText.readText(_parser);
                            break;
                        case "LastModifiedTime":
                            // Same UTC handling as ShippedTime: the literal Z plus the appended
                            // "GMT" gives the zone.
                            lastModifiedDate = DateParser.parse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'z", XmlText.readText(_parser)+"GMT");
                            break;
                        case "PaymentMethod":
                            paymentMethod = XmlText.readText(_parser);
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("CheckoutStatus".equals(_parser.getName())) {
                        break parsing;
                    }
                    break;
            }
        }

        // Stops when any of the four fields is missing, so no detail and no status are added. This
        // also keeps the switch below from meeting a null string.
        if (lastModifiedDate == null || StringUtils.isAnyEmpty(eBayPaymentStatus, paymentMethod, completeStatus)) {
            return;
        }

        String paymentMethodName = null;
        // Several eBay codes share one label. A name that needs no translation is shown as given,
        // and an unknown code leaves the name null, so no detail is added.
        switch (paymentMethod) {
            case "IntegratedMerchantCreditCard":
            case "CCAccepted":
                paymentMethodName = ResourceText.getString(R.string.EbayPaymentCCAccepted);
                break;
            case "PayOnPickup":
            case "CashOnPickup":
                paymentMethodName = ResourceText.getString(R.string.EbayPaymentCashOnPickup);
                break;
            case "PaisaPayEscrowEMI":
            case "PaisaPayEscrow":
            case "PaisaPayAccepted":
                paymentMethodName = "PaisaPay";
                break;
            case "PayPal":
            case "ProPay":
            case "LoanCheck":
            case "MOCC":
            case "Discover":
            case "Paymate":
            case "Moneybookers":
            case "Diners":
                paymentMethodName = paymentMethod;
                break;
            case "VisaMC":
                paymentMethodName = "Visa / MasterCard";
                break;
            case "COD":
                paymentMethodName = ResourceText.getString(R.string.EbayPaymentCOD);
                break;
            case "AmEx":
                paymentMethodName = "American Express";
                break;
            case "MoneyXferAcceptedInCheckout":
            case "MoneyXferAccepted":
                paymentMethodName = ResourceText.getString(R.string.EbayPaymentMoneyXferAccepted);
                break;
            case "CashInPerson":
                paymentMethodName = ResourceText.getString(R.string.EbayPaymentCashInPerson);
                break;
            default:
                break;
        }
        if (paymentMethodName != null) {
            addOrMergeDetail(DeliveryDetailStore.create(_delivery.getId(), _position, R.string.EbayPaymentMethod, paymentMethodName), _delivery, _history);
        }

        String message = null;
        // A complete checkout gets the complete message only when payment did not fail and the
        // method is not CashOnPickup; otherwise message stays null. An incomplete checkout maps
        // its payment status, so PaymentInProcess gives the in-process text.
        if ("Complete".equals(completeStatus)) {
            if (!"CashOnPickup".equals(paymentMethod) && "NoPaymentFailure".equals(eBayPaymentStatus)) {
                message = ResourceText.getString(R.string.EbayPaymentComplete);
            }
        } else {
            switch (eBayPaymentStatus) {
                case "BuyerECheckBounced":
                    message = ResourceText.getString(R.string.EbayPaymentBuyerECheckBounced);
                    break;
                case "PaymentInProcess":
                    message = ResourceText.getString(R.string.EbayPaymentPaymentInProcess);
                    break;
                case "PayPalPaymentInProcess":
                    message = ResourceText.getString(R.string.EbayPaymentPayPalPaymentInProcess);
                    break;
                case "NoPaymentFailure":
                    message = ResourceText.getString(R.string.EbayPaymentNoPaymentFailure);
                    break;
                case "BuyerFailedPaymentReportedBySeller":
                    message = ResourceText.getString(R.string.EbayPaymentBuyerFailedPaymentReportedBySeller);
                    break;
                case "BuyerCreditCardFailed":
                    message = ResourceText.getString(R.string.EbayPaymentBuyerCreditCardFailed);
                    break;
                default:
                    break;
            }
        }

        // Also reached with a null message, for example a Complete checkout paid by CashOnPickup,
        // or an unmapped payment status.
        addStatusParams(lastModifiedDate, message, null, _delivery.getId(), _position, false, false);
    }

    /**
     * Adds the buyer's checkout note as a status with the given prefix. The element carries no
     * time, so the status is dated now.
     */
    public final void parseBuyerMessage(final XmlPullParser _parser, final Delivery _delivery, final int _position, final String _prefix) throws IOException, XmlPullParserException {
        final String message = XmlText.readText(_parser);
        if (StringUtils.isNotEmpty(message)) {
            addStatusParams(new Date(), _prefix+message, null, _delivery.getId(), _position, false, false);
        }
    }

    /**
     * Reads one ShipmentTrackingDetails subtree and maps the carrier text to a provider id. If
     * possible it adds the shipment as a child delivery, and it returns a status describing the
     * find, or null.
     */
    public final Status parseShipmentTracking(final XmlPullParser _parser, final Delivery _delivery, final int _position) throws IOException, XmlPullParserException {
        String providerString = null;
        String trackingNumber = null;
        parsing:
        for (int event = _parser.nextTag(); event != XmlPullParser.END_DOCUMENT; event = _parser.next()) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    final var tagName = _parser.getName();
                    if ("ShippingCarrierUsed".equals(tagName)) {
                        providerString = XmlText.readText(_parser);
                    } else if ("ShipmentTrackingNumber".equals(tagName)) {
                        trackingNumber = XmlText.readText(_parser);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("ShipmentTrackingDetails".equals(_parser.getName())) {
                        break parsing;
                    }
                    break;
            }
        }

        // Both the carrier and the tracking number are needed; without either, no child delivery
        // and no status are created.
        if (StringUtils.isAnyEmpty(providerString, trackingNumber)) {
            return null;
        }

        // The first branch that matches wins, so order matters. "SINGAPORE POST" matches the exact
        // SingPost test before the later contains test, and "DHL Express ..." misses the exact DHL
        // list and then matches the DHL Express prefix. The startsWith, contains and containsAny
        // tests are case-sensitive; the IgnoreCase ones are not.
        final int providerNameId;
        if (StringUtils.equalsAnyIgnoreCase(providerString, "DHL", "DEDHL", "DHL Paket", "DHL Standard")) {
            providerNameId = R.string.DHL;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "DHL Express")) {
            providerNameId = R.string.DHLExpIntl;
        } else if (providerString.startsWith("FedEx")) {
            providerNameId = R.string.FedEx;
        } else if (providerString.equalsIgnoreCase("Deutsche Post")) {
            // Mapped to the Unknown provider, so the display name below gets the raw carrier text
            // in parentheses.
            providerNameId = R.string.Unknown;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "UPS")) {
            providerNameId = R.string.UPS;
        } else if (providerString.equalsIgnoreCase("USPS")) {
            providerNameId = R.string.USPS;
        } else if (providerString.equalsIgnoreCase("Hermes")) {
            // The Hermes choice depends on the device locale: country GB gives the UK variant, and
            // any other country gives the default one.
            providerNameId = StringUtils.equalsIgnoreCase(Locale.getDefault().getCountry(), "GB") ? R.string.HermesCoUk : R.string.Hermes;
        } else if (providerString.equalsIgnoreCase("GLS")) {
            providerNameId = R.string.GLS;
        } else if (StringUtils.equalsAnyIgnoreCase(providerString, "DPD", "DPD Classic")) {
            providerNameId = R.string.DPD;
        } else if (providerString.equalsIgnoreCase("TNT EXPRESS")) {
            providerNameId = R.string.TNT;
        } else if (providerString.startsWith("DHL Global Mail")) {
            providerNameId = R.string.DHLGM;
        } else if (providerString.equalsIgnoreCase("Royal Mail")) {
            providerNameId = R.string.RoyalMail;
        } else if (providerString.equalsIgnoreCase("Chronopost")) {
            providerNameId = R.string.Chronopost;
        } else if (StringUtils.containsAny(providerString, "Hong Kong", "HongKong", "HK POST")) {
            providerNameId = R.string.PostHK;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "FASTWAY")) {
            providerNameId = R.string.FastwayComAu;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "SpeedPAK")) {
            providerNameId = R.string.OrangeConnex;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "India Post")) {
            providerNameId = R.string.PostIN;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "Korea Post")) {
            providerNameId = R.string.PostKR;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "MALAYSIA")) {
            providerNameId = R.string.PostMY;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "Nexive")) {
            providerNameId = R.string.Nexive;
        } else if (StringUtils.containsAny(providerString, "PBI", "eBay Send")) {
            providerNameId = R.string.PitneyBowes;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "Mondial")) {
            providerNameId = R.string.MondialRelay;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "ALLIED EXPRESS")) {
            providerNameId = R.string.AlliedExp;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "BPost")) {
            providerNameId = R.string.BPost;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "BRT")) {
            providerNameId = R.string.BRT;
        } else if (StringUtils.containsAny(providerString, "Canada", "CPC")) {
            providerNameId = R.string.PostCA;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "CanPar")) {
            providerNameId = R.string.CanparExp;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "CHUKOU")) {
            providerNameId = R.string.CK1;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "Colissimo")) {
            providerNameId = R.string.Colissimo;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "Elta Courier")) {
            providerNameId = R.string.EltaCourier;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "Winit")) {
            providerNameId = R.string.WINIT;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "Post Luxembourg")) {
            providerNameId = R.string.PostLU;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "Poste Italiane")) {
            providerNameId = R.string.PostIT;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "PTT")) {
            providerNameId = R.string.PTT;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "Purolator")) {
            providerNameId = R.string.Purolator;
        } else if (StringUtils.containsAny(providerString, "Hellenic", "Greek post office")) {
            providerNameId = R.string.PostGR;
        } else if (providerString.startsWith("4PX")) {
            providerNameId = R.string.A4PX;
        } else if (StringUtils.contains(providerString, "stereich")) {
            providerNameId = R.string.PostAT;
        } else if (providerString.equalsIgnoreCase("China Post")) {
            providerNameId = R.string.PostCN;
        } else if (providerString.equalsIgnoreCase("HUNTER EXPRESS")) {
            providerNameId = R.string.HunterTG;
        } else if (providerString.equalsIgnoreCase("SDA")) {
            providerNameId = R.string.SDA;
        } else if (providerString.equalsIgnoreCase("Correos")) {
            providerNameId = R.string.Correos;
        } else if (StringUtils.equalsAnyIgnoreCase(providerString, "SINGAPORE POST", "SG POST")) {
            providerNameId = R.string.SingPost;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "LA POSTE")) {
            providerNameId = R.string.PostFR;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "ARAMEX")) {
            providerNameId = R.string.Aramex;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "Seur")) {
            providerNameId = R.string.SEUR;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "Swiss Post")) {
            providerNameId = R.string.PostCH;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "Trans-O-Flex")) {
            providerNameId = R.string.TransOFlex;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "UK Mail")) {
            providerNameId = R.string.DHLParcelUk;
        } else if (StringUtils.containsAny(providerString, "SINGAPORE", "singapre")) {
            providerNameId = R.string.SingPost;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "Ukraine Post")) {
            providerNameId = R.string.PostUA;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "YANWEN")) {
            providerNameId = R.string.YANWENExp;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "Yodel")) {
            providerNameId = R.string.Yodel;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "YunExpress")) {
            providerNameId = R.string.YunExp;
        } else if (StringUtils.containsAny(providerString, "Australia Post", "AUSPOST")) {
            providerNameId = R.string.PostAU;
        } else if (StringUtils.containsAny(providerString, "Couriers Please", "CouriersPlease")) {
            providerNameId = R.string.CouriersPlease;
        } else if (providerString.equalsIgnoreCase("ONTRACK")) {
            providerNameId = R.string.OnTrac;
        } else if (providerString.startsWith("Parcelforce")) {
            providerNameId = R.string.ParcelforceWorldwide;
        } else if (providerString.equalsIgnoreCase("POST ITALIANO")) {
            providerNameId = R.string.PostIT;
        } else if (providerString.equalsIgnoreCase("CollectPlus")) {
            providerNameId = R.string.CollectPlus;
        } else if (providerString.equalsIgnoreCase("Japan Post")) {
            providerNameId = R.string.PostJP;
        } else if (providerString.equalsIgnoreCase("An Post")) {
            providerNameId = R.string.AnPost;
        } else if (providerString.equalsIgnoreCase("iLoxx")) {
            providerNameId = R.string.Iloxx;
        } else if (providerString.equalsIgnoreCase("BELGIAN POST")) {
            providerNameId = R.string.BPost;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "Bulgarian Post")) {
            providerNameId = R.string.PostBG;
        } else if (providerString.equalsIgnoreCase("LATVIAN POST")) {
            providerNameId = R.string.PostLV;
        } else if (providerString.equalsIgnoreCase("Poczta Polska")) {
            providerNameId = R.string.PostPL;
        } else if (StringUtils.equalsAnyIgnoreCase(providerString, "Israel Post", "israel israel")) {
            providerNameId = R.string.PostIL;
        } else if (providerString.equalsIgnoreCase("APC")) {
            providerNameId = R.string.APC;
        } else if (providerString.equalsIgnoreCase("Asendia")) {
            providerNameId = R.string.Asendia;
        } else if (providerString.equalsIgnoreCase("eParcel")) {
            providerNameId = R.string.PostAU;
        } else if (StringUtils.containsAny(providerString, "Sweden Post", "SwedenP")) {
            providerNameId = R.string.PostSE;
        } else if (providerString.equalsIgnoreCase("LT Post")) {
            providerNameId = R.string.PostLT;
        } else if (providerString.equalsIgnoreCase("SGT")) {
            providerNameId = R.string.SGT;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "FLYT")) {
            providerNameId = R.string.FlytExp;
        } else if (StringUtils.startsWithIgnoreCase(providerString, "City Link")) {
            providerNameId = R.string.CityLink;
        } else if (StringUtils.containsAny(providerString, "TOLL PRIO", "TOLL IPEC") || StringUtils.equalsIgnoreCase(providerString, "Toll")) {
            providerNameId = R.string.TollIpec;
        } else if (providerString.equalsIgnoreCase("Other")) {
            providerNameId = R.string.Unknown;
        } else {
            // Carrier texts that match no branch are logged and fall back to Unknown, so they
            // still produce a status with the raw text.
            Logger.get(Deliveries.getAppContext()).error("Ebay IvalidProviderString: " + providerString);
            providerNameId = R.string.Unknown;
        }

        // If no provider is registered for the id, the method returns null and the shipment adds
        // neither a child delivery nor a status.
        final var provider = Provider.forId(providerNameId);
        if (provider != null) {
            var providerDisplayName = provider.getDisplayName();
            // Only one note is added. In order, these are the raw carrier text for Unknown, a
            // not-supported note, or a no-automatic-child note for PostDE, borderfree or hidden
            // providers. Only the last branch creates a child delivery.
            if (providerNameId == R.string.Unknown) {
                providerDisplayName += " ("+providerString+")";
            } else if (!provider.isSupported()) {
                providerDisplayName += " ("+ResourceText.getString(R.string.NotNativelySupported)+")";
            } else if (provider instanceof PostDE || provider.isBorderfree() || provider.isHidden()) {
                providerDisplayName += " ("+ResourceText.getString(R.string.NoAutomaticChildDelivery)+")";
            } else {
                // ASM providers get the unique device id as the child delivery's post code. Other
                // providers get null.
                String asm = provider.isAsm() ? Prefs.getUniqueId() : null;

                // Add the shipment as a child delivery unless it already exists
                if (DeliveryStore.findByTrackingId(_delivery.getId(), trackingNumber, provider.getName()) == null) {
                    // The child is linked to this delivery's id and carries the shipment number
                    // and the carrier's provider name. The asm value goes into the post-code
                    // position.
                    final var child = DeliveryStore.build(_delivery.getId(), -2, null, trackingNumber, null, null, asm, null, provider.getName(), null);
                    // The parent's tracking numbers are refreshed only when the child was actually
                    // saved.
                    if (DeliveryStore.save(child, false)) {
                        TrackingNumbers.update(_delivery, true, false, null, null);
                    }
                }
            }

            // The date is left null here; onResponse stamps it with the current time plus an
            // offset. The text has a header line, then the tracking id and the provider display
            // name.
            return StatusFactory.create(_delivery.getId(), null, String.format("%s\n%s: %s, %s: %s", ResourceText.getString(R.string.EbayFurtherTrackingInfoFound), ResourceText.getString(R.string.TrackingId), trackingNumber, ResourceText.getString(R.string.Provider), providerDisplayName), null, _position);
        }

        return null;
    }

    @Override
    public String getRedirectUrl(final Delivery _delivery, final int _position) {
        // Returns a message instead of a URL when the account is missing, or when onResponse
        // flagged it for relogin; null means no message applies.
        final var account = (EbayAccount) AccountStore.getInstance().getAccount(getName(), TrackingNumbers.getLoginEmail(_delivery, _position, false));
        if (account == null) {
            return ResourceText.getString(R.string.EbayAccountNotFound);
        }
        if (account.isReloginRequired()) {
            return ResourceText.getString(R.string.ErrorSyncReloginRequired, getName());
        }
        return null;
    }

    /**
     * Collects the ShippingAddress fields up to the end tag and stores them as one formatted
     * Recipient detail. Missing fields stay null, and the detail is added even when none was
     * found.
     */
    public final void parseShippingAddress(final XmlPullParser _parser, final Delivery _delivery, final int _position, final List<DeliveryDetail> _history) throws IOException, XmlPullParserException {
        String name = null;
        String street1 = null;
        String street2 = null;
        String postalCode = null;
        String cityName = null;
        String stateOrProvince = null;
        String countryName = null;
        parsing:
        for (int eventType = _parser.nextTag(); eventType != XmlPullParser.END_DOCUMENT; eventType = _parser.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    switch (_parser.getName()) {
                        case "Name":
                            name = XmlText.readText(_parser);
                            break;
                        case "Street1":
                            street1 = XmlText.readText(_parser);
                            break;
                        case "Street2":
                            street2 = XmlText.readText(_parser);
                            break;
                        case "PostalCode":
                            postalCode = XmlText.readText(_parser);
                            break;
                        case "CityName":
                            cityName = XmlText.readText(_parser);
                            break;
                        case "StateOrProvince":
                            stateOrProvince = XmlText.readText(_parser);
                            break;
                        case "CountryName":
                            countryName = XmlText.readText(_parser);
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("ShippingAddress".equals(_parser.getName())) {
                        break parsing;
                    }
                    break;
            }
        }

        final String address = formatFullAddress(null, name, street1, street2, postalCode, cityName, stateOrProvince, countryName);
        addOrMergeDetail(DeliveryDetailStore.create(_delivery.getId(), _position, R.string.Recipient, address), _delivery, _history);
    }

    /**
     * Reads delivery estimates from a ShippingPackageInfo subtree and stores one relative date on
     * this tracking position. Each call replaces the estimate, so with several packages the last
     * one wins.
     */
    public final void parseShippingPackageInfo(final XmlPullParser _parser, final Delivery _delivery, final int _position) throws IOException, XmlPullParserException {
        Date minDate = null;
        Date maxDate = null;
        parsing:
        for (int eventType = _parser.nextTag(); eventType != XmlPullParser.END_DOCUMENT; eventType = _parser.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Scheduled times override estimated ones
                    switch (_parser.getName()) {
                        case "EstimatedDeliveryTimeMax":
                            // An estimate only fills an empty slot. If a scheduled time came
                            // first, a later estimate does not replace it; if the estimate came
                            // first, the scheduled case below overwrites it.
                            if (maxDate == null) {
                                maxDate = DateParser.parse("yyyy-MM-dd", XmlText.readText(_parser));
                            }
                            break;
                        case "EstimatedDeliveryTimeMin":
                            if (minDate == null) {
                                minDate = DateParser.parse("yyyy-MM-dd", XmlText.readText(_parser));
                            }
                            break;
                        case "ScheduledDeliveryTimeMax":
                            maxDate = DateParser.parse("yyyy-MM-dd", XmlText.readText(_parser));
                            break;
                        case "ScheduledDeliveryTimeMin":
                            minDate = DateParser.parse("yyyy-MM-dd", XmlText.readText(_parser));
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("ShippingPackageInfo".equals(_parser.getName())) {
                        break parsing;
                    }
                    break;
            }
        }

        // With neither date present, the existing estimate of the position is left as it is.
        if (minDate == null && maxDate == null)
            return;

        // The latest expected day is preferred. With both min and max found, the max is stored;
        // the min is used only when no max came.
        TrackingNumbers.setEstimatedDate(_delivery, _position, RelativeDate.create(maxDate != null ? maxDate : minDate, true));
    }

    @Override
    public int getBackgroundColorId() {
        // White background, paired with the provider's own text color resource.
        return android.R.color.white;
    }

    @Override
    public String getUrlDefault(final Delivery _delivery, final int _position) {
        // Uses the device language as the eBay domain ending when EbayApi lists it, so a listed
        // language lang gives my.ebay.lang; any other language falls back to my.ebay.com.
        final String lang = Locale.getDefault().getLanguage();
        return "https://my.ebay." + (!StringUtils.equalsAny(lang, EbayApi.LANGUAGE_DOMAINS) ? "com" : lang) + "/myb/Summary?MyEbay";
    }
}
