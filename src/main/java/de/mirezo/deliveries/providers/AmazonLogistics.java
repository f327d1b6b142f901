/*
 * Tracks Amazon Logistics parcels through the progress-tracker page of a chosen Amazon
 * marketplace. Each method reads the order data saved for the delivery position with
 * QueryParams.parse(TrackingNumbers.getQuery(...)), and getAmazon turns its AMAZON value into the
 * matching Amazon provider and account. Before the page is fetched, the account's credentials are
 * used for a login check, and a session cookie jar is used when the check succeeds. onResponse
 * scans the returned HTML in up to three passes. It stores recipient and note details, may hand a
 * later position over to another carrier as a child delivery, and otherwise turns the dated
 * tracking events into statuses.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.AmazonAccount;
import de.mirezo.deliveries.data.InputField;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryChild;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;
import de.mirezo.deliveries.network.NetworkState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import storage.DeliveryStore;
import storage.DeliveryDetailStore;
import tracking.QueryParams;
import storage.StatusFactory;
import storage.TrackingNumbers;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.ParseIssue;
import helpers.ResourceText;
import helpers.TextUtils;

import settings.Prefs;

import builders.StatusAdder;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import tasks.ParseCallback;

import parsing.HtmlScanner;

/**
 * Stateless apart from the inherited details list that loadDetails fills, so every method works
 * out the marketplace and account again from the stored query of the given delivery and position.
 */
public class AmazonLogistics extends Provider {

    /**
     * Android's Parcelable mechanism recreates objects through a public static CREATOR field, so
     * this provider can be passed in a Parcel like the other providers.
     */
    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    @Override
    public void loadDetails() {
        // The key "AMAZON" is the key that getAmazon, fetchBody and getUrl later look up in the
        // parsed query map, so the two must stay identical.
        InputField AMAZON = new InputField("AMAZON", "Amazon", true, true, InputField.FieldType.SPINNER);
        // Fourteen marketplaces are offered. Each option uses the localized resource text as both
        // label and value, so the stored AMAZON value is that display name, which getAmazon later
        // passes to forName.
        for (int id : new int[]{R.string.AmazonCa, R.string.AmazonCom, R.string.AmazonComAu, R.string.AmazonComMx, R.string.AmazonCoJp, R.string.AmazonCoUk, R.string.AmazonDe, R.string.AmazonEs, R.string.AmazonFr, R.string.AmazonIn, R.string.AmazonIt, R.string.AmazonNl, R.string.AmazonSe, R.string.AmazonSg}) {
            String name = ResourceText.getString(id);
            AMAZON.addOption(name, name);
        }
        details.add(AMAZON);

        // fetchBody only fetches when both ORDER_ID and AMAZON are present in the query, and
        // getUrl puts this value into the orderId parameter.
        InputField ORDER_ID = new InputField("ORDER_ID", ResourceText.getString(R.string.OrderId), true, false, InputField.FieldType.TEXT);
        details.add(ORDER_ID);

        // Optional field. getUrl appends it as an extra shipmentId parameter only when it is
        // non-empty.
        InputField SHIPMENT_ID = new InputField("SHIPMENT_ID", ResourceText.getString(R.string.AmazonLogisticsShipmentId), false, false, InputField.FieldType.TEXT);
        details.add(SHIPMENT_ID);
    }

    @Override
    public int getId() {
        // Providers are identified by string resource ids, the same kind of id that getAmazon
        // passes to forId for its fallback marketplace.
        return R.string.AmazonLogistics;
    }

    @Override
    public int getAltId() {
        return R.string.ShortAmazonLogistics;
    }

    @Override
    public int getTextColorId() {
        return R.color.providerAmazonTextColor;
    }

    @Override
    public int getBackgroundColorId() {
        // The background comes from Android's built-in black, while the text color is an app
        // resource.
        return android.R.color.black;
    }

    @Override
    public String getDescription() {
        return ResourceText.getString(R.string.ProviderNoteAmazonLogistics);
    }

    @Override
    public void prepareRequest(final OkHttpClient.Builder requestBuilder, final Object data) {
        // The data object is cast to AmazonAccount, so callers must pass the account. Any other
        // type fails with a ClassCastException before the interceptor is added.
        requestBuilder.addInterceptor(new Amazon.Helper.LoggingInterceptor((AmazonAccount) data));
    }

    @Override
    public Response executeRequest(String id, RequestBody request, String method, boolean useFormContentType, HashMap<String, String> additionalHeaders, Object data, CookieJar requestContext, Delivery delivery, int position, ParseCallback<?, ?, ?> resultHandler) throws IOException {
        // The data argument passed in is ignored and replaced by the account of the marketplace
        // stored for this delivery position, so the base request always carries that account.
        return super.executeRequest(id, request, method, useFormContentType, additionalHeaders, getAmazon(QueryParams.parse(TrackingNumbers.getQuery(delivery, position))).getAccount(position, delivery), requestContext, delivery, position, resultHandler);
    }

    @Override
    public String fetchBody(String id, final RequestBody requester, String destinationUrl, String requestBody, boolean modifyLocation, HashMap<String, String> headers, CookieJar requestContext, Delivery delivery, int position, ParseCallback<?, ?, ?> parseCallback) {
        // The query is parsed from the stored tracking data of this position rather than from the
        // request arguments, so the marketplace and order ID come from what loadDetails collected.
        Map<String, String> queryMap = QueryParams.parse(TrackingNumbers.getQuery(delivery, position));
        if (queryMap.containsKey("AMAZON") && queryMap.containsKey("ORDER_ID")) {
            // The account is resolved through getAmazon, so an unknown or missing marketplace
            // value uses the Amazon.com account.
            final AmazonAccount data = getAmazon(queryMap).getAccount(position, delivery);
            // A login is tried only when both user and password are set. On success, the
            // session's cookie jar replaces the one passed in.
            if (StringUtils.isNoneEmpty(data.user, data.password)) {
                try {
                    // The login tag combines this provider's name with "_getResult", which keeps
                    // it apart from other callers of checkLogin.
                    Amazon.Helper.checkLogin(data, getName() + "_getResult");
                    requestContext = data.getCookieJar();
                } catch (final Amazon.Helper.LoginException e) {
                    // The notification is shown for every login failure, including ones that can
                    // be retried.
                    Amazon.Helper.showLoginNotification(parseCallback.activity, data, e, null);
                    // The error is stored on the delivery only when the login error cannot be
                    // retried, or when NetworkState.isOnline reports false.
                    if (!e.isRetryable() || !NetworkState.isOnline(Deliveries.getContext(), false)) {
                        delivery.set(Delivery.ERROR, e.getMessage());
                    }
                }
            }
            // The fetch goes ahead even after a failed login. In that case it uses the cookie jar
            // that was passed in, because requestContext is only replaced after a successful
            // check.
            return super.fetchBody(id, requester, destinationUrl, requestBody, modifyLocation, headers, requestContext, delivery, position, parseCallback);
        }
        // Without both keys no request is made and the empty body goes on to the parser.
        return "";
    }

    /**
     * Falls back to the Amazon.com provider whenever forName returns something that is not an
     * Amazon, including null when the AMAZON key is missing, since instanceof is false for null.
     */
    public final Amazon getAmazon(Map<String, String> queryMap) {
        Provider amazon = forName(queryMap.get("AMAZON"));
        if (amazon instanceof Amazon)
            return (Amazon) amazon;
        return (Amazon) forId(R.string.AmazonCom);
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String trackingNumber) {
        // Missing ORDER_ID or SHIPMENT_ID values become empty strings through defaultString, so
        // the format call never prints "null".
        Map<String, String> queryMap = QueryParams.parse(TrackingNumbers.getQuery(delivery, position));
        Amazon amazon = getAmazon(queryMap);
        String orderId = StringUtils.defaultString(queryMap.get("ORDER_ID"));
        String shipmentId = StringUtils.defaultString(queryMap.get("SHIPMENT_ID"));
        if (!StringUtils.isEmpty(shipmentId))
            shipmentId = "&shipmentId=" + shipmentId;

        return String.format("https://www.amazon.%s/progress-tracker/package/?itemId=%s&orderId=%s%s", amazon.getDomainSuffix(), TrackingNumbers.getTrackingId(delivery, position, true, false), orderId, shipmentId);
    }

    @Override
    public void onResponse(final String response, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> parseCallback) {
        // The first scanner covers the whole page and is used for the recipient and note. Later
        // sections switch to a scanner over the events part only.
        HtmlScanner scanner = new HtmlScanner(response);
        Amazon amazon = getAmazon(QueryParams.parse(TrackingNumbers.getQuery(delivery, position)));
        AmazonAccount data = amazon.getAccount(position, delivery);
        // Existing details of this position are loaded once and handed to both addOrMergeDetail
        // calls below.
        List<DeliveryDetail> details = DeliveryDetailStore.load(delivery.getId(), position, false);
        String information = "";

        // Recipient text starts after the shippingAddress marker. Each chunk up to "</div>" that
        // contains no link tag is cleaned and joined with ", ". Example: chunks "Jane Doe" and
        // "Berlin" give "Jane Doe, Berlin".
        scanner.skipTo("shippingAddress\">");
        while (scanner.hasMore) {
            String line = scanner.nextLine("</div>");
            if (!StringUtils.contains(line, "<a"))
                information = TextUtils.join(information, TextUtils.clean(line), ", ");
        }
        addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Recipient, information), delivery, details);

        // Rewinds to the page start, because the recipient loop ran until the scanner had no more
        // input.
        scanner.reset();
        // The note is the cleaned text that skipTo returns for the secondaryStatus marker, read
        // from the page start.
        information = TextUtils.clean(scanner.skipTo("\"secondaryStatus\""));
        addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Note, information), delivery, details);

        // substringAfter returns an empty string when the container marker is missing, so this
        // scanner then has no input and the loops below add nothing.
        scanner = new HtmlScanner(StringUtils.substringAfter(response, "\"tracking-events-container\""));
        // The carrier header starts with the stripped text returned by skipTo. Each following
        // chunk up to "</div>" is stripped and joined with a single space, and the result is
        // trimmed after each join.
        String header = TextUtils.stripHtml(scanner.skipTo("carrier-header"), true);
        while (scanner.hasMore)
            header = StringUtils.trim(TextUtils.join(header, TextUtils.stripHtml(scanner.nextLine("</div>"), true), " "));
        // Rewinds so the tracking-ID text is searched from the start of the events section,
        // independently of where the header loop stopped.
        scanner.reset();
        String trackingIdText = TextUtils.stripHtml(scanner.skipTo("trackingId-text"), true);
        while (scanner.hasMore)
            trackingIdText = StringUtils.trim(TextUtils.join(trackingIdText, TextUtils.stripHtml(scanner.nextLine("</div>"), true), " "));

        // Child handoff is tried only for positions above 0 and only while the preference, which
        // defaults to true, is on. Position 0 always goes straight to event parsing.
        if (position > 0 && Prefs.getPreferences().getBoolean("SYNC_EXTERNAL_AMAZON_REPLACE_CHILDREN", true)) {
            String regexStart;
            // Each case holds a case-insensitive regex for the localized wording in front of the
            // carrier name. Languages without a case use the English wording.
            switch (data.getLanguage()) {
                case "cs":
                    regexStart = "(?i)(doručuje dopravce|doručení)";
                    break;
                case "de":
                    regexStart = "(?i)(versendet mit|versand durch|versand per)";
                    break;
                case "es":
                    regexStart = "(?i)(entrega de|entrega por|enviado con|se envió con)";
                    break;
                case "fr":
                    regexStart = "(?i)(expédié avec|expédié par|livraison par)";
                    break;
                case "it":
                    regexStart = "(?i)(consegna con|consegna da)";
                    break;
                case "ja":
                    regexStart = "(?i)(が配送|配送業者)";
                    break;
                case "nl":
                    regexStart = "(?i)(bezorging door|levering door)";
                    break;
                case "pl":
                    regexStart = "(?i)(dostarczane przez|dostarcza)";
                    break;
                case "sv":
                    regexStart = "(?i)(skickad med)";
                    break;
                case "tr":
                    regexStart = "(?i)(teslim eden|tarafından teslimat)";
                    break;
                default:
                    regexStart = "(?i)(delivery by|shipped with)";
                    break;
            }
            // Only the first match is removed and the rest is trimmed. Example: header "Shipped
            // with UPS" becomes "UPS". If nothing matches, the whole header stays as the carrier
            // name.
            String provider = StringUtils.trim(RegExUtils.removeFirst(header, regexStart));
            Provider childProvider = null;

            // An empty name or Amazon itself means there is no outside carrier, so childProvider
            // stays null and event parsing follows.
            if (!StringUtils.isEmpty(provider) && !StringUtils.equalsIgnoreCase(provider, "Amazon")) {
                // The chain stops at the first match, so order matters. equalsIgnoreCase ignores
                // case, but containsAny and startsWith are case-sensitive substring tests.
                // Example: "Bpost int" is caught before the BPost substring test. "SFC" matches
                // its own branch before the startsWith "SF" test, which would otherwise send any
                // name starting with "SF", such as "SF Express", to SFExp.
                if (StringUtils.equalsIgnoreCase(provider, "4PX"))
                    childProvider = Provider.forId(R.string.A4PX);
                else if (StringUtils.equalsIgnoreCase(provider, "A-1"))
                    childProvider = Provider.forId(R.string.A1Intl);
                else if (StringUtils.equalsIgnoreCase(provider, "An Post"))
                    childProvider = Provider.forId(R.string.AnPost);
                else if (StringUtils.equalsIgnoreCase(provider, "ARAMEX"))
                    childProvider = Provider.forId(R.string.Aramex);
                else if (StringUtils.equalsIgnoreCase(provider, "Arrow XL"))
                    childProvider = Provider.forId(R.string.ArrowXL);
                else if (StringUtils.equalsIgnoreCase(provider, "Asendia"))
                    childProvider = Provider.forId(R.string.Asendia);
                else if (StringUtils.equalsIgnoreCase(provider, "ASM"))
                    childProvider = Provider.forId(R.string.ASM);
                else if (StringUtils.containsAny(provider, "ATPOST Carrier", "Österreichische Post"))
                    childProvider = Provider.forId(R.string.PostAT);
                else if (StringUtils.equalsIgnoreCase(provider, "Australia Post"))
                    childProvider = Provider.forId(R.string.PostAU);
                else if (StringUtils.containsAny(provider, "Bartolini", "BRT"))
                    childProvider = Provider.forId(R.string.BRT);
                else if (StringUtils.equalsIgnoreCase(provider, "Blue Dart"))
                    childProvider = Provider.forId(R.string.BlueDartExp);
                else if (StringUtils.equalsIgnoreCase(provider, "Bpost int"))
                    childProvider = Provider.forId(R.string.BPostIntl);
                else if (StringUtils.containsAny(provider, "BPost", "Belgian Post", "Belgium Post", "Taxipost"))
                    childProvider = Provider.forId(R.string.BPost);
                else if (StringUtils.equalsIgnoreCase(provider, "BRING"))
                    childProvider = Provider.forId(R.string.PostNO);
                else if (StringUtils.containsAny(provider, "Canada Post", "CanadaPost", "CAPOST"))
                    childProvider = Provider.forId(R.string.PostCA);
                else if (StringUtils.containsAny(provider, "China Post", "chinapost"))
                    childProvider = Provider.forId(R.string.PostCN);
                else if (StringUtils.equalsIgnoreCase(provider, "Chronopost"))
                    childProvider = Provider.forId(R.string.Chronopost);
                else if (StringUtils.containsAny(provider, "chunghwa", "Taiwan Post"))
                    childProvider = Provider.forId(R.string.PostTW);
                else if (StringUtils.equalsIgnoreCase(provider, "CNE"))
                    childProvider = Provider.forId(R.string.CNE);
                else if (StringUtils.equalsIgnoreCase(provider, "COLIS PRIV"))
                    childProvider = Provider.forId(R.string.ColisPrive);
                else if (StringUtils.equalsIgnoreCase(provider, "Correos Express"))
                    childProvider = Provider.forId(R.string.Correos);
                else if (StringUtils.equalsIgnoreCase(provider, "Couriers Please"))
                    childProvider = Provider.forId(R.string.CouriersPlease);
                else if (StringUtils.equalsIgnoreCase(provider, "CTT"))
                    childProvider = Provider.forId(R.string.CTT);
                else if (StringUtils.equalsIgnoreCase(provider, "Dachser"))
                    childProvider = Provider.forId(R.string.DACHSER);
                else if (StringUtils.equalsIgnoreCase(provider, "dao 365"))
                    childProvider = Provider.forId(R.string.DAO365);
                else if (StringUtils.equalsIgnoreCase(provider, "Delhivery"))
                    childProvider = Provider.forId(R.string.Delhivery);
                else if (StringUtils.containsAny(provider, "DEPOST", "Deutsche Post", "Deutsche_Post"))
                    childProvider = Provider.forId(R.string.PostDE);
                else if (StringUtils.equalsIgnoreCase(provider, "DHL Global Mail"))
                    childProvider = Provider.forId(R.string.DHLECom);
                else if (StringUtils.equalsIgnoreCase(provider, "DPDDE"))
                    childProvider = Provider.forId(R.string.DPD);
                else if (StringUtils.equalsIgnoreCase(provider, "Dynamex"))
                    childProvider = Provider.forId(R.string.TForceFM);
                else if (StringUtils.equalsIgnoreCase(provider, "Ecom Exp"))
                    childProvider = Provider.forId(R.string.EcomExp);
                else if (StringUtils.equalsIgnoreCase(provider, "Estafeta"))
                    childProvider = Provider.forId(R.string.Estafeta);
                else if (StringUtils.equalsIgnoreCase(provider, "FedEx"))
                    childProvider = Provider.forId(R.string.FedEx);
                else if (StringUtils.containsAny(provider, "FLYTEXPRESS", "FLYT Express"))
                    childProvider = Provider.forId(R.string.FlytExp);
                else if (StringUtils.equalsIgnoreCase(provider, "Gati"))
                    childProvider = Provider.forId(R.string.Gati);
                else if (StringUtils.equalsIgnoreCase(provider, "Gel Exp"))
                    childProvider = Provider.forId(R.string.GELExp);
                else if (StringUtils.equalsIgnoreCase(provider, "GLS Ital"))
                    childProvider = Provider.forId(R.string.GLSIt);
                else if (StringUtils.equalsIgnoreCase(provider, "GLS Spain"))
                    childProvider = Provider.forId(R.string.GLSEs);
                else if (StringUtils.equalsIgnoreCase(provider, "Hermes UK"))
                    childProvider = Provider.forId(R.string.HermesCoUk);
                else if (StringUtils.equalsIgnoreCase(provider, "i-parcel"))
                    childProvider = Provider.forId(R.string.UPSIParcel);
                else if (StringUtils.equalsIgnoreCase(provider, "Ids Log"))
                    childProvider = Provider.forId(R.string.IDS);
                else if (StringUtils.equalsIgnoreCase(provider, "Iloxx"))
                    childProvider = Provider.forId(R.string.Iloxx);
                else if (StringUtils.equalsIgnoreCase(provider, "India Post"))
                    childProvider = Provider.forId(R.string.PostIN);
                else if (StringUtils.equalsIgnoreCase(provider, "Intelcom"))
                    childProvider = Provider.forId(R.string.IntelcomExp);
                else if (StringUtils.equalsIgnoreCase(provider, "Israel Post"))
                    childProvider = Provider.forId(R.string.PostIL);
                else if (StringUtils.containsAny(provider, "La Poste", "Colissimo"))
                    childProvider = Provider.forId(R.string.PostFR);
                else if (StringUtils.equalsIgnoreCase(provider, "LandMark"))
                    childProvider = Provider.forId(R.string.LandmarkGlobal);
                else if (StringUtils.equalsIgnoreCase(provider, "Lasership"))
                    childProvider = Provider.forId(R.string.LaserShip);
                else if (StringUtils.containsAny(provider, "Latvijas Pasts", "Latvian Post"))
                    childProvider = Provider.forId(R.string.PostLV);
                else if (StringUtils.containsAny(provider, "lithuania post", "Lithuanian Post"))
                    childProvider = Provider.forId(R.string.PostLT);
                else if (StringUtils.containsAny(provider, "Luxembourg Post", "P&T"))
                    childProvider = Provider.forId(R.string.PostLU);
                else if (StringUtils.equalsIgnoreCase(provider, "Nexive"))
                    childProvider = Provider.forId(R.string.Nexive);
                else if (StringUtils.containsAny(provider, "NLPOST", "Post NL", "PostNL"))
                    childProvider = Provider.forId(R.string.PostNL);
                else if (StringUtils.equalsIgnoreCase(provider, "ONTRAC"))
                    childProvider = Provider.forId(R.string.OnTrac);
                else if (StringUtils.containsAny(provider, "Parcel Force", "Parcelforce"))
                    childProvider = Provider.forId(R.string.ParcelforceWorldwide);
                else if (StringUtils.equalsIgnoreCase(provider, "Pitney Bowes"))
                    childProvider = Provider.forId(R.string.PitneyBowes);
                else if (StringUtils.equalsIgnoreCase(provider, "Polish Post"))
                    childProvider = Provider.forId(R.string.PostPL);
                else if (StringUtils.equalsIgnoreCase(provider, "Poste Italiane"))
                    childProvider = Provider.forId(R.string.PostIT);
                else if (StringUtils.equalsIgnoreCase(provider, "Posti"))
                    childProvider = Provider.forId(R.string.PostFI);
                else if (StringUtils.equalsIgnoreCase(provider, "PostModern"))
                    childProvider = Provider.forId(R.string.PostModern);
                else if (StringUtils.equalsIgnoreCase(provider, "PostNord"))
                    childProvider = Provider.forId(R.string.PostNord);
                else if (StringUtils.equalsIgnoreCase(provider, "RELAIS COLIS"))
                    childProvider = Provider.forId(R.string.RelaisColis);
                else if (StringUtils.containsAny(provider, "Royal Mail", "RoyalMail"))
                    childProvider = Provider.forId(R.string.RoyalMail);
                else if (StringUtils.equalsIgnoreCase(provider, "SDA"))
                    childProvider = Provider.forId(R.string.SDA);
                else if (StringUtils.equalsIgnoreCase(provider, "SEUR"))
                    childProvider = Provider.forId(R.string.SEUR);
                else if (StringUtils.equalsIgnoreCase(provider, "SFC"))
                    childProvider = Provider.forId(R.string.SFC);
                else if (StringUtils.equalsIgnoreCase(provider, "SFExpress")
                        || StringUtils.startsWith(provider, "SF"))
                    childProvider = Provider.forId(R.string.SFExp);
                else if (StringUtils.equalsIgnoreCase(provider, "THAILAND POST"))
                    childProvider = Provider.forId(R.string.PostTH);
                else if (StringUtils.equalsIgnoreCase(provider, "TNT Express France"))
                    childProvider = Provider.forId(R.string.TNTFr);
                else if (StringUtils.equalsIgnoreCase(provider, "TNT It"))
                    childProvider = Provider.forId(R.string.TNTIt);
                else if (StringUtils.equalsIgnoreCase(provider, "TNT UK"))
                    childProvider = Provider.forId(R.string.TNTUk);
                else if (StringUtils.equalsIgnoreCase(provider, "UBI"))
                    childProvider = Provider.forId(R.string.UBISmartParcel);
                else if (StringUtils.equalsIgnoreCase(provider, "UPS"))
                    childProvider = Provider.forId(R.string.UPS);
                else if (StringUtils.equalsIgnoreCase(provider, "USPS"))
                    childProvider = Provider.forId(R.string.USPS);
                else if (StringUtils.equalsIgnoreCase(provider, "YANWEN"))
                    childProvider = Provider.forId(R.string.YANWENExp);
                else if (StringUtils.equalsIgnoreCase(provider, "YunExpress"))
                    childProvider = Provider.forId(R.string.YunExp);
                else if (StringUtils.equalsIgnoreCase(provider, "YODEL"))
                    childProvider = Provider.forId(R.string.Yodel);
                else if (StringUtils.equalsIgnoreCase(provider, "ヤマト運輸"))
                    childProvider = Provider.forId(R.string.KuronekoYamato);
                else {
                    // Unlisted names are looked up directly by provider name. A null result is
                    // either handled as Purolator or checked against the two ignore lists.
                    childProvider = Provider.forName(provider);
                    if (childProvider == null) {
                        // Names containing any listed fragment, or equal to any listed generic
                        // value, are not reported. Every other unmatched name is recorded on the
                        // account as a parse issue and leaves childProvider null.
                        if (StringUtils.equalsIgnoreCase(provider, "Purolator"))
                            childProvider = Provider.forId(R.string.PurolatorIntl);
                        else if (!StringUtils.containsAny(provider, "17track", "AliExpress", "Apex", "BNICA", "Castle Road", "DP Warensendung", "Envialia", "FEXH", "IMEX", "Inland Versand", "innerhalb Deutschlands", "Internetmarke", "Luftpost von", "NextDay", "PAACK", "Paket, ", "ParcelPool", "Pilot", "RABBIT", "Standard", "Standardversand", "SVAFN", "TNT (Netherlands)", "wanb", "WARENPOST", "Warensendung", "NINJA_VAN")
                                && !StringUtils.equalsAny(provider, "Brief Ausland", "Custom", "EXPRESS", "Ground", "Lieferung", "Lieferung per Postversand", "Local Post", "OSM", "Other", "Paket", "Paketversand", "Post", "Spedition", "-", "--", "-KZ"))
                            data.addError(ParseIssue.AMAZON_LOGISTICS_PROVIDER, provider);
                    }
                }
            }

            // A child is only created for a carrier that is supported and visible, is not
            // Borderfree, and is not PostDE. Any other outcome falls through to parsing the events
            // on this page.
            if (childProvider != null && childProvider.isSupported()
                    && !(childProvider instanceof PostDE) && !childProvider.isBorderfree()
                    && !childProvider.isHidden()) {
                // ASM carriers need a non-empty unique id, which becomes the child's account. For
                // other carriers the id is not needed and null is passed.
                String accountId = Prefs.getUniqueId();
                if (!childProvider.isAsm() || StringUtils.isNotEmpty(accountId)) {
                    String id;
                    // The tracking ID is the text after a localized word ending. Japanese and
                    // Swedish have no case and use "ID". substringAfter gives an empty string when
                    // the ending is absent, which skips the child.
                    switch (data.getLanguage()) {
                        case "cs":
                            id = StringUtils.substringAfter(trackingIdText, "ledování");
                            break;
                        case "de":
                            id = StringUtils.substringAfter(trackingIdText, "nummer");
                            break;
                        case "es":
                            id = StringUtils.substringAfter(trackingIdText, "eguimiento");
                            break;
                        case "fr":
                            id = StringUtils.substringAfter(trackingIdText, "uivi");
                            break;
                        case "it":
                            id = StringUtils.substringAfter(trackingIdText, "pedizione");
                            break;
                        case "nl":
                            id = StringUtils.substringAfter(trackingIdText, "id");
                            break;
                        case "pl":
                            id = StringUtils.substringAfter(trackingIdText, "ledzenia");
                            break;
                        case "tr":
                            id = StringUtils.substringAfter(trackingIdText, "imliği");
                            break;
                        default:
                            id = StringUtils.substringAfter(trackingIdText, "ID");
                            break;
                    }
                    id = StringUtils.trim(id);
                    // Removes a leading label separator. Example: German text "Sendungsnummer:
                    // 123" gives ": 123" after "nummer", which is trimmed and cut after the colon
                    // to "123".
                    if (StringUtils.contains(id, ":")) {
                        id = StringUtils.trim(StringUtils.substringAfter(id, ":"));
                    }
                    if (StringUtils.isNotEmpty(id)) {
                        // The child links the parent delivery and position to the carrier's ID and
                        // provider name, and uses the formatted date of this position.
                        DeliveryChild child = DeliveryStore.build(delivery.getId(), position, delivery.getTrackingId(), id,
                                null, null, childProvider.isAsm() ? accountId : null,
                                null, childProvider.getName(), DateParser.format(TrackingNumbers.getDate(delivery, position)));
                        // When addChild returns false, the required-field check below decides
                        // whether parsing continues.
                        if (!amazon.addChild(child, childProvider, id)) {
                            // Stop if the child provider needs further required input
                            boolean requiredFieldsMatched = false;
                            // The flag turns true at the first field marked required, so any
                            // single required field on the child provider causes the early return,
                            // and the child is never saved or fetched.
                            for (InputField field : childProvider.getDetails())
                                if (field.required) {
                                    requiredFieldsMatched = true;
                                    break;
                                }
                            if (requiredFieldsMatched)
                                return;
                        }
                        // The tracking numbers are refreshed only when save reports success.
                        if (DeliveryStore.save(child, true))
                            TrackingNumbers.update(delivery, true, false, null, null);
                        // The combined carrier and tracking-ID text is dated from the last status
                        // date of this position, so it follows the statuses already there.
                        Date trackingIdStatus = StatusFactory.lastDate(delivery.getId(), position, false, true);
                        addStatusParams(trackingIdStatus, header + ", " + trackingIdText, null, delivery.getId(), position, false, false);
                        // Tracking is handed to the child carrier. The return below skips the
                        // event parsing of this page.
                        childProvider.fetchTracking(delivery, position, null, false, parseCallback);

                        // Child tracking ID found, no need to parse remaining data
                        return;
                    }
                }
            }
        }

        // Rewinds to the start of the events section for the event loop.
        scanner.reset();
        // Counts which date block is read next. Each pass starts after the first "</h4>" and reads
        // eventCount dates, keeping the last. Example: the third pass reads three date entries and
        // keeps the third.
        int eventCount = 1;
        ArrayList<Status> addedStatuses = new ArrayList<>();
        while (scanner.hasMore) {
            scanner.skipTo("</h4>");

            // Each date block is reached by reading one more date entry than before
            String dateText = null;
            for (int i = 0; i < eventCount; i++)
                dateText = scanner.findBetween("tracking-event-date\">", "</span>");
            eventCount++;

            // Only the text after the first comma is kept, if there is one. Example: "Monday, 5
            // March" becomes " 5 March" before cleanDateText and clean run.
            String normalizedDate = TextUtils.clean(amazon.cleanDateText(data, StringUtils.contains(dateText, ",") ? StringUtils.substringAfter(dateText, ",") : dateText));

            // The listed languages share the day-and-month-name pattern. The others take the
            // marketplace's formats with every 'y' removed and trimmed. Example: "MMMM d, yyyy"
            // becomes "MMMM d,".
            String[] datePatterns;
            switch (data.getLanguage()) {
                case "cs":
                case "de":
                case "es":
                case "fr":
                case "it":
                case "nl":
                case "pl":
                case "tr":
                    datePatterns = new String[]{"d MMMMM"};
                    break;
                default:
                    datePatterns = amazon.getDateFormats(data);
                    for (int i = 0; i < datePatterns.length; i++)
                        datePatterns[i] = StringUtils.trim(StringUtils.remove(datePatterns[i], 'y'));
                    break;
            }

            // A null result means no pattern matched. That date block then adds no statuses.
            // The patterns carry no year, so the date takes the latest year that is not in the future.
            Date date = DateParser.adjustYear(amazon.parseDate(normalizedDate, datePatterns, data.getLocale(), true));
            if (date == null) {
                // A parse issue is logged and the scanner rewound only when date text was found.
                // An empty result leaves the scanner where the failed search left it.
                if (StringUtils.isNotEmpty(dateText)) {
                    data.addError(ParseIssue.AMAZON_LOGISTICS_DATE, dateText);
                    scanner.reset();
                }
            } else {
                // Every event in this block starts at midnight of the parsed day, and a parsed
                // time replaces that midnight time.
                Date day = DateParser.startOfDay(date);
                while (scanner.hasMore) {
                    // Time, message and location are each searched with the same
                    // "tracking-event-date" argument. A missing value gives an empty string after
                    // cleaning.
                    String timeText = TextUtils.clean(scanner.findBetween("time\">", "</span>", "tracking-event-date"));
                    String message = TextUtils.clean(scanner.findBetween("message\">", "</span>", "tracking-event-date"));
                    String statusLocation = TextUtils.clean(scanner.findBetween("location\">", "</span>", "tracking-event-date"));
                    Date statusDate = day;
                    if (StringUtils.isNotEmpty(timeText)) {
                        String timeFormat;
                        // Two or more colons select a pattern with seconds. Example: "14:05" uses
                        // "H:mm", and "2:05:30 PM" uses "h:mm:ss a".
                        if (StringUtils.countMatches(timeText, ':') > 1)
                            timeFormat = ":mm:ss";
                        else
                            timeFormat = ":mm";
                        // The two escaped strings are replaced with AM and PM so that the 12-hour
                        // pattern below applies to them too.
                        timeText = StringUtils.replaceEach(timeText, new String[]{"\u5348\u524d", "\u5348\u5f8c"}, new String[]{"AM", "PM"});
                        Date time = DateParser.parse(StringUtils.containsAny(timeText, "AM", "PM") ? "h" + timeFormat + " a" : "H" + timeFormat, timeText);
                        // A time that fails to parse keeps the event at the start of the day and
                        // logs the raw time text as a parse issue.
                        if (time != null)
                            statusDate = DateParser.combine(day, time);
                        else
                            data.addError(ParseIssue.AMAZON_LOGISTICS_TIME, timeText);
                    }
                    // An event with a location but no message still gets a status, with "-" as its
                    // message. When both are empty the message stays empty.
                    if (StringUtils.isEmpty(message) && StringUtils.isNotEmpty(statusLocation))
                        message = "-";
                    // A location ending in a comma is cut before its first comma and trimmed.
                    // Example: "Berlin, DE," becomes "Berlin", and "Berlin" is left unchanged.
                    statusLocation = StringUtils.endsWith(statusLocation, ",") ? StringUtils.trim(StringUtils.substringBefore(statusLocation, ",")) : statusLocation;
                    // Statuses are collected in addedStatuses and stored together after the loop.
                    StatusAdder.add(delivery, statusDate, message, statusLocation, position, addedStatuses);
                }
                // Rewinds so the next pass can count its way to the next date block from the
                // start.
                scanner.reset();
            }
        }
        // Statuses from all date blocks are handed over in one call after every block has been
        // read.
        addStatuses(addedStatuses, true, false, true);

        // The carrier and tracking-ID text is kept as its own status, unless one of the two
        // strings is empty.
        if (StringUtils.isNoneEmpty(header, trackingIdText)) {
            // The date is read after addStatuses has run, so this status is dated from the last
            // date available at that point.
            Date trackingIdStatus = StatusFactory.lastDate(delivery.getId(), position, false, true);
            addStatusParams(trackingIdStatus, header + ", " + trackingIdText, null, delivery.getId(), position, false, false);
        }
    }
}
