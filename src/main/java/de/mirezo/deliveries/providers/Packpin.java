/*
 * Adapts one parcel-tracking web API to the app's Provider base class. It supplies display
 * resources, headers, URLs and a JSON request body, and it turns each returned track_details entry
 * into a track item for the delivery. Before a request is built, addRequiredFields fills the
 * carrier spinner from a carrier list cached in shared preferences, falling back to a built-in
 * list. It also appends text fields that the chosen carrier requires, and buildRequestBody later
 * reads those same field names back from the delivery's stored parameters. The carrier list is
 * refreshed at most about once a day by an asynchronous request, and the static carriersUpdating
 * flag, shared by every instance, gates that refresh.
 */
package de.mirezo.deliveries.providers;

import android.content.SharedPreferences;
import android.os.Parcelable;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;

import support.prefs.store.AppPreferences;
import support.params.DeliveryParams;

import crash.reporting.util.ExceptionLogger;

import app.common.lib.callbacks.CarrierCallback;
import app.common.lib.tracking.TrackingCallback;
import app.common.lib.attributes.ProviderAttribute;
import app.common.lib.attributes.ProviderAttributeGroup;
import app.common.lib.helpers.DateHelper;
import app.common.lib.helpers.JsonHelper;
import app.common.lib.helpers.ResourceHelper;
import app.common.lib.helpers.TrackingLogger;
import app.common.lib.helpers.TrackingResponse;
import app.common.lib.network.HttpClientFactory;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import k.a0;
import k.v;
import k.y;

import m.a.a.b.c;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each overridden method answers one question the Provider base asks. Only parseCarriers is
 * static, so it can run without an instance.
 */
public class Packpin extends Provider {

    /**
     * Android's Parcelable mechanism reads a public static field named CREATOR to rebuild
     * instances from a Parcel; here it reuses the generic creator declared on Provider.
     */
    public static final Parcelable.Creator<Provider> CREATOR = new Provider.ProviderCreator();

    /**
     * Static, so it is shared by all instances and survives between calls. It is set before the
     * cache-age check in addRequiredFields, and in this class it is cleared only when the cache is
     * still fresh. While it stays true, further calls skip the refresh block entirely.
     */
    public static boolean carriersUpdating;

    /**
     * The name, short name and background colour are app resource ids that the base class resolves
     * for display.
     */
    @Override
    public int getName() {
        return R.string.Packpin;
    }

    @Override
    public int getShortName() {
        return R.string.ShortPackpin;
    }

    @Override
    public int getBackgroundColor() {
        return R.color.providerPackpinBackgroundColor;
    }

    @Override
    public int getTextColor() {
        // This is a framework colour from android.R, not one of the app's own resources, so it
        // needs no entry in the app's colour file.
        return android.R.color.white;
    }

    @Override
    public boolean supportsDetails() {
        // Returning true tells the base class that this provider's tracking response carries
        // per-event details, which parseTrackingResult turns into track items.
        return true;
    }

    @Override
    public void parseTrackingResult(TrackingResponse resp, Delivery delivery, int position, TrackingCallback listener) {
        try {
            // The response nests its payload twice: the outer object holds "body", and "body"
            // holds the "track_details" array. A missing level throws JSONException, which is
            // caught below.
            final JSONObject object = new JSONObject(resp.body).getJSONObject("body");
            final JSONArray dataArray = object.getJSONArray("track_details");

            // The array length is read once into iMax. Events are added in the order the API
            // returns them.
            for (int i = 0, iMax = dataArray.length(); i < iMax; ++i) {
                final JSONObject dataObject = dataArray.getJSONObject(i);
                // status_string and event_date are mandatory. If either is absent, getString
                // throws, the loop stops at that event, and events added earlier are kept.
                final String status = dataObject.getString("status_string");
                final String eventDate = dataObject.getString("event_date");
                // The remaining fields are read through JsonHelper.optString, so a missing key
                // does not abort the event the way a missing status or date does.
                String eventTime = JsonHelper.optString(dataObject, "event_time");
                String address = JsonHelper.optString(dataObject, "address");
                String addressState = JsonHelper.optString(dataObject, "state");
                String postCode = JsonHelper.optString(dataObject, "zip");
                String country = JsonHelper.optString(dataObject, "country");
                // When the c.a test on the time holds, "00:00" is used instead, so the combined
                // text still fits the pattern on the next line. For example, a date D with no time
                // becomes "D 00:00".
                if (c.a(eventTime)) eventTime = "00:00";
                // The date and time are joined with one space to match "yyyy-MM-dd HH:mm". An
                // event_date of "yyyy-MM-dd" form plus an event_time of "HH:mm" form yields
                // exactly that layout.
                final Date date = DateHelper.parseFormatted("yyyy-MM-dd HH:mm", eventDate + " " + eventTime);
                // Each address part is compared with the literal text "null" through c.f. When
                // that test holds, the part becomes a Java null before the location is assembled.
                if (c.f(address, "null")) address = null;
                if (c.f(addressState, "null")) addressState = null;
                if (c.f(postCode, "null")) postCode = null;
                if (c.f(country, "null")) country = null;
                // The address, postcode, state and country are passed to
                // addStatusAddressLocationItems in its fixed argument slots, and the other slots
                // receive null. The result, together with the parsed date, the status text and
                // this delivery's id, becomes one track item.
                addTrackItem(date, status, addStatusAddressLocationItems(null, address, null, postCode, null, addressState, country), delivery.getDeliveryId(), position, false, true);
            }
        } catch (JSONException e) {
            // Any parse failure in the whole response ends up here. It is logged under this
            // provider's tag, and the method returns without reporting anything else.
            TrackingLogger.getInstance(Deliveries.getContext()).logException(getLogTag(), "JSONException", e);
        }
    }

    @Override
    public void addHeaders(y.a builder, String deliveryNumber, Delivery delivery, int position) {
        // The API authenticates with this header on every tracking request. The carrier-list
        // request in addRequiredFields sends the same header name and value.
        builder.b("Packpin-Api-Key", "YOUR_PACKPIN_API_KEY");
    }

    @Override
    public String getTrackingUrl(Delivery delivery, int position) {
        // The link is built from the device's default language and the tracking number. For
        // example, a German locale gives "l=de" followed by "&t=" and the number.
        return "https://tracking.example/js/packpin.php?l=" + Locale.getDefault().getLanguage() + "&t=" + getTrackingNumber(delivery, position);
    }

    @Override
    public String getApiUrl(Delivery delivery, int position, String deliveryNumber) {
        // The endpoint is fixed and ignores the delivery and number. Everything that identifies
        // the parcel travels in the JSON from buildRequestBody.
        return "https://api.packpin.com/v2/rtt";
    }

    @Override
    public void addRequiredFields(Map<String, String> requiredFields) {
        // The same preferences store holds both the cached carrier JSON and the timestamp of its
        // last refresh, read further down.
        final SharedPreferences prefs = AppPreferences.getPreferences();
        // The built-in list is used only when the key has never been stored. If a stored value
        // exists but yields no carriers, parseCarriers returns null and the block below takes
        // over.
        ProviderAttributeGroup carriers = parseCarriers(prefs.getString("PROVIDER_PACKPIN_CACHE", "{\"body\":[{\"code\":\"fourpx\",\"name\":\"4PX Worldwide Express\"},{\"code\":\"anpost\",\"name\":\"AN Post\"},{\"code\":\"apc\",\"name\":\"APC Postal Logistics\"},{\"code\":\"aramex\",\"name\":\"Aramex\"},{\"code\":\"asendiausa\",\"name\":\"Asendia USA\"},{\"code\":\"postau\",\"name\":\"Australia Post\"},{\"code\":\"postat\",\"name\":\"Austrian Post\"},{\"code\":\"postby\",\"name\":\"Belpost\"},{\"code\":\"bluedart\",\"name\":\"BlueDart\"},{\"code\":\"postbr\",\"name\":\"Brazil Correios\"},{\"code\":\"brtbartolini\",\"name\":\"BRT Bartolini\"},{\"code\":\"postca\",\"name\":\"Canada Post\"},{\"code\":\"postcz\",\"name\":\"\\u010cesk\\u00e1 Po\\u0161ta\"},{\"code\":\"postcnems\",\"name\":\"China EMS\"},{\"code\":\"postcn\",\"name\":\"China Post\"},{\"code\":\"postes\",\"name\":\"Correos de Espa\\u00f1a\"},{\"code\":\"postmx\",\"name\":\"Correos de Mexico\"},{\"code\":\"delhivery\",\"name\":\"Delhivery\"},{\"code\":\"dhl\",\"name\":\"DHL\"},{\"code\":\"dhlasia\",\"name\":\"DHL Asia\"},{\"code\":\"postde\",\"name\":\"DHL Deutschland\"},{\"code\":\"dhlecommerce\",\"name\":\"DHL eCommerce\"},{\"code\":\"dhlnl\",\"name\":\"DHL Netherlands\"},{\"code\":\"dlink\",\"name\":\"Direct Link\"},{\"code\":\"dpd\",\"name\":\"DPD\"},{\"code\":\"dpdie\",\"name\":\"DPD Ireland\"},{\"code\":\"dtdcindia\",\"name\":\"DTDC India\"},{\"code\":\"postgr\",\"name\":\"ELTA Hellenic Post\"},{\"code\":\"postae\",\"name\":\"Emirates Post Group\"},{\"code\":\"fastwayIe\",\"name\":\"Fastway Ireland\"},{\"code\":\"fedex\",\"name\":\"Fedex\"},{\"code\":\"fedexuk\",\"name\":\"Fedex UK\"},{\"code\":\"globesticsinc\",\"name\":\"Globegistics Inc.\"},{\"code\":\"gls\",\"name\":\"GLS\"},{\"code\":\"glsitaly\",\"name\":\"GLS Italy\"},{\"code\":\"gojavas\",\"name\":\"Gojavas\"},{\"code\":\"hermesworld\",\"name\":\"Hermes\"},{\"code\":\"hermesde\",\"name\":\"Hermes Germany\"},{\"code\":\"postindia\",\"name\":\"India Post Domestic\"},{\"code\":\"postin\",\"name\":\"India Post International\"},{\"code\":\"interlinkexpress\",\"name\":\"Interlink Express\"},{\"code\":\"postil\",\"name\":\"Israel Post\"},{\"code\":\"italysda\",\"name\":\"Italy SDA\"},{\"code\":\"itella\",\"name\":\"Itella Posti\"},{\"code\":\"postjp\",\"name\":\"Japan Post\"},{\"code\":\"postkr\",\"name\":\"Korea Post\"},{\"code\":\"postfr\",\"name\":\"La Poste\"},{\"code\":\"laser\",\"name\":\"Laser Ship\"},{\"code\":\"postlv\",\"name\":\"Latvijas Pasts\"},{\"code\":\"postlt\",\"name\":\"Lietuvos Pa\\u0161tas\"},{\"code\":\"lpexpress\",\"name\":\"LP Express\"},{\"code\":\"postmy\",\"name\":\"Malaysia Post\"},{\"code\":\"hermesuk\",\"name\":\"myHermes UK\"},{\"code\":\"newgistics\",\"name\":\"Newgistics\"},{\"code\":\"omniva\",\"name\":\"Omniva\"},{\"code\":\"ontrac\",\"name\":\"Ontrac\"},{\"code\":\"parcelforce\",\"name\":\"Parcel Force\"},{\"code\":\"postpt\",\"name\":\"Portugal CTT\"},{\"code\":\"postdk\",\"name\":\"Post Danmark\"},{\"code\":\"postnl\",\"name\":\"Post NL\"},{\"code\":\"postnldomestic\",\"name\":\"Post NL Domestic\",\"required_attributes\":[\"track_postal_code\"]},{\"code\":\"postnl3s\",\"name\":\"Post NL International 3S\",\"required_attributes\":[\"track_postal_code\", \"track_destination_country\"]},{\"code\":\"postnord\",\"name\":\"PostNord Logistics\"},{\"code\":\"purolator\",\"name\":\"Purolator\"},{\"code\":\"rlcarriers\",\"name\":\"RL Carriers\"},{\"code\":\"postuk\",\"name\":\"Royal Mail\"},{\"code\":\"postru\",\"name\":\"Russian Post\"},{\"code\":\"sfexpress\",\"name\":\"S. F. Express\"},{\"code\":\"sagawa\",\"name\":\"Sagawa Transport\"},{\"code\":\"postsg\",\"name\":\"Singapore Post\"},{\"code\":\"skynet\",\"name\":\"SkyNet Worldwide Express\"},{\"code\":\"postse\",\"name\":\"Sweden Posten\"},{\"code\":\"postch\",\"name\":\"Swiss Post\"},{\"code\":\"posttw\",\"name\":\"Taiwan Post\"},{\"code\":\"postth\",\"name\":\"Thailand Thai Post\"},{\"code\":\"tnt\",\"name\":\"TNT\"},{\"code\":\"nexive\",\"name\":\"TNT Italy\"},{\"code\":\"tntuk\",\"name\":\"TNT UK\"},{\"code\":\"toll\",\"name\":\"Toll Global Express\"},{\"code\":\"ukmail\",\"name\":\"UK Mail\"},{\"code\":\"ups\",\"name\":\"UPS\"},{\"code\":\"upsfr\",\"name\":\"UPS Freight\"},{\"code\":\"iparcel\",\"name\":\"UPS i-parcel\"},{\"code\":\"upsmi\",\"name\":\"UPS Mail Innovations\"},{\"code\":\"usps\",\"name\":\"USPS\"},{\"code\":\"venipak\",\"name\":\"Venipak\"},{\"code\":\"wedo\",\"name\":\"WeDo\"},{\"code\":\"postws\",\"name\":\"World-Shipping Post\"},{\"code\":\"xdpexpress\",\"name\":\"XDP Express\",\"required_attributes\":[\"track_postal_code\"]},{\"code\":\"yamato\",\"name\":\"Yamato Japan\"},{\"code\":\"yanwen\",\"name\":\"YANWEN\"},{\"code\":\"yodel\",\"name\":\"Yodel\"},{\"code\":\"yrc\",\"name\":\"YRC\"}]}"));
        // When the cached text produced no carrier group, the built-in list is written back to the
        // cache and parsed again, so the spinner is not left empty by a bad stored value.
        if (carriers == null) {
            // apply() writes to disk asynchronously, which does not delay the form. The in-memory
            // preferences show the new value at once.
            prefs.edit().putString("PROVIDER_PACKPIN_CACHE", "{\"body\":[{\"code\":\"fourpx\",\"name\":\"4PX Worldwide Express\"},{\"code\":\"anpost\",\"name\":\"AN Post\"},{\"code\":\"apc\",\"name\":\"APC Postal Logistics\"},{\"code\":\"aramex\",\"name\":\"Aramex\"},{\"code\":\"asendiausa\",\"name\":\"Asendia USA\"},{\"code\":\"postau\",\"name\":\"Australia Post\"},{\"code\":\"postat\",\"name\":\"Austrian Post\"},{\"code\":\"postby\",\"name\":\"Belpost\"},{\"code\":\"bluedart\",\"name\":\"BlueDart\"},{\"code\":\"postbr\",\"name\":\"Brazil Correios\"},{\"code\":\"brtbartolini\",\"name\":\"BRT Bartolini\"},{\"code\":\"postca\",\"name\":\"Canada Post\"},{\"code\":\"postcz\",\"name\":\"\\u010cesk\\u00e1 Po\\u0161ta\"},{\"code\":\"postcnems\",\"name\":\"China EMS\"},{\"code\":\"postcn\",\"name\":\"China Post\"},{\"code\":\"postes\",\"name\":\"Correos de Espa\\u00f1a\"},{\"code\":\"postmx\",\"name\":\"Correos de Mexico\"},{\"code\":\"delhivery\",\"name\":\"Delhivery\"},{\"code\":\"dhl\",\"name\":\"DHL\"},{\"code\":\"dhlasia\",\"name\":\"DHL Asia\"},{\"code\":\"postde\",\"name\":\"DHL Deutschland\"},{\"code\":\"dhlecommerce\",\"name\":\"DHL eCommerce\"},{\"code\":\"dhlnl\",\"name\":\"DHL Netherlands\"},{\"code\":\"dlink\",\"name\":\"Direct Link\"},{\"code\":\"dpd\",\"name\":\"DPD\"},{\"code\":\"dpdie\",\"name\":\"DPD Ireland\"},{\"code\":\"dtdcindia\",\"name\":\"DTDC India\"},{\"code\":\"postgr\",\"name\":\"ELTA Hellenic Post\"},{\"code\":\"postae\",\"name\":\"Emirates Post Group\"},{\"code\":\"fastwayIe\",\"name\":\"Fastway Ireland\"},{\"code\":\"fedex\",\"name\":\"Fedex\"},{\"code\":\"fedexuk\",\"name\":\"Fedex UK\"},{\"code\":\"globesticsinc\",\"name\":\"Globegistics Inc.\"},{\"code\":\"gls\",\"name\":\"GLS\"},{\"code\":\"glsitaly\",\"name\":\"GLS Italy\"},{\"code\":\"gojavas\",\"name\":\"Gojavas\"},{\"code\":\"hermesworld\",\"name\":\"Hermes\"},{\"code\":\"hermesde\",\"name\":\"Hermes Germany\"},{\"code\":\"postindia\",\"name\":\"India Post Domestic\"},{\"code\":\"postin\",\"name\":\"India Post International\"},{\"code\":\"interlinkexpress\",\"name\":\"Interlink Express\"},{\"code\":\"postil\",\"name\":\"Israel Post\"},{\"code\":\"italysda\",\"name\":\"Italy SDA\"},{\"code\":\"itella\",\"name\":\"Itella Posti\"},{\"code\":\"postjp\",\"name\":\"Japan Post\"},{\"code\":\"postkr\",\"name\":\"Korea Post\"},{\"code\":\"postfr\",\"name\":\"La Poste\"},{\"code\":\"laser\",\"name\":\"Laser Ship\"},{\"code\":\"postlv\",\"name\":\"Latvijas Pasts\"},{\"code\":\"postlt\",\"name\":\"Lietuvos Pa\\u0161tas\"},{\"code\":\"lpexpress\",\"name\":\"LP Express\"},{\"code\":\"postmy\",\"name\":\"Malaysia Post\"},{\"code\":\"hermesuk\",\"name\":\"myHermes UK\"},{\"code\":\"newgistics\",\"name\":\"Newgistics\"},{\"code\":\"omniva\",\"name\":\"Omniva\"},{\"code\":\"ontrac\",\"name\":\"Ontrac\"},{\"code\":\"parcelforce\",\"name\":\"Parcel Force\"},{\"code\":\"postpt\",\"name\":\"Portugal CTT\"},{\"code\":\"postdk\",\"name\":\"Post Danmark\"},{\"code\":\"postnl\",\"name\":\"Post NL\"},{\"code\":\"postnldomestic\",\"name\":\"Post NL Domestic\",\"required_attributes\":[\"track_postal_code\"]},{\"code\":\"postnl3s\",\"name\":\"Post NL International 3S\",\"required_attributes\":[\"track_postal_code\", \"track_destination_country\"]},{\"code\":\"postnord\",\"name\":\"PostNord Logistics\"},{\"code\":\"purolator\",\"name\":\"Purolator\"},{\"code\":\"rlcarriers\",\"name\":\"RL Carriers\"},{\"code\":\"postuk\",\"name\":\"Royal Mail\"},{\"code\":\"postru\",\"name\":\"Russian Post\"},{\"code\":\"sfexpress\",\"name\":\"S. F. Express\"},{\"code\":\"sagawa\",\"name\":\"Sagawa Transport\"},{\"code\":\"postsg\",\"name\":\"Singapore Post\"},{\"code\":\"skynet\",\"name\":\"SkyNet Worldwide Express\"},{\"code\":\"postse\",\"name\":\"Sweden Posten\"},{\"code\":\"postch\",\"name\":\"Swiss Post\"},{\"code\":\"posttw\",\"name\":\"Taiwan Post\"},{\"code\":\"postth\",\"name\":\"Thailand Thai Post\"},{\"code\":\"tnt\",\"name\":\"TNT\"},{\"code\":\"nexive\",\"name\":\"TNT Italy\"},{\"code\":\"tntuk\",\"name\":\"TNT UK\"},{\"code\":\"toll\",\"name\":\"Toll Global Express\"},{\"code\":\"ukmail\",\"name\":\"UK Mail\"},{\"code\":\"ups\",\"name\":\"UPS\"},{\"code\":\"upsfr\",\"name\":\"UPS Freight\"},{\"code\":\"iparcel\",\"name\":\"UPS i-parcel\"},{\"code\":\"upsmi\",\"name\":\"UPS Mail Innovations\"},{\"code\":\"usps\",\"name\":\"USPS\"},{\"code\":\"venipak\",\"name\":\"Venipak\"},{\"code\":\"wedo\",\"name\":\"WeDo\"},{\"code\":\"postws\",\"name\":\"World-Shipping Post\"},{\"code\":\"xdpexpress\",\"name\":\"XDP Express\",\"required_attributes\":[\"track_postal_code\"]},{\"code\":\"yamato\",\"name\":\"Yamato Japan\"},{\"code\":\"yanwen\",\"name\":\"YANWEN\"},{\"code\":\"yodel\",\"name\":\"Yodel\"},{\"code\":\"yrc\",\"name\":\"YRC\"}]}").apply();
            carriers = parseCarriers("{\"body\":[{\"code\":\"fourpx\",\"name\":\"4PX Worldwide Express\"},{\"code\":\"anpost\",\"name\":\"AN Post\"},{\"code\":\"apc\",\"name\":\"APC Postal Logistics\"},{\"code\":\"aramex\",\"name\":\"Aramex\"},{\"code\":\"asendiausa\",\"name\":\"Asendia USA\"},{\"code\":\"postau\",\"name\":\"Australia Post\"},{\"code\":\"postat\",\"name\":\"Austrian Post\"},{\"code\":\"postby\",\"name\":\"Belpost\"},{\"code\":\"bluedart\",\"name\":\"BlueDart\"},{\"code\":\"postbr\",\"name\":\"Brazil Correios\"},{\"code\":\"brtbartolini\",\"name\":\"BRT Bartolini\"},{\"code\":\"postca\",\"name\":\"Canada Post\"},{\"code\":\"postcz\",\"name\":\"\\u010cesk\\u00e1 Po\\u0161ta\"},{\"code\":\"postcnems\",\"name\":\"China EMS\"},{\"code\":\"postcn\",\"name\":\"China Post\"},{\"code\":\"postes\",\"name\":\"Correos de Espa\\u00f1a\"},{\"code\":\"postmx\",\"name\":\"Correos de Mexico\"},{\"code\":\"delhivery\",\"name\":\"Delhivery\"},{\"code\":\"dhl\",\"name\":\"DHL\"},{\"code\":\"dhlasia\",\"name\":\"DHL Asia\"},{\"code\":\"postde\",\"name\":\"DHL Deutschland\"},{\"code\":\"dhlecommerce\",\"name\":\"DHL eCommerce\"},{\"code\":\"dhlnl\",\"name\":\"DHL Netherlands\"},{\"code\":\"dlink\",\"name\":\"Direct Link\"},{\"code\":\"dpd\",\"name\":\"DPD\"},{\"code\":\"dpdie\",\"name\":\"DPD Ireland\"},{\"code\":\"dtdcindia\",\"name\":\"DTDC India\"},{\"code\":\"postgr\",\"name\":\"ELTA Hellenic Post\"},{\"code\":\"postae\",\"name\":\"Emirates Post Group\"},{\"code\":\"fastwayIe\",\"name\":\"Fastway Ireland\"},{\"code\":\"fedex\",\"name\":\"Fedex\"},{\"code\":\"fedexuk\",\"name\":\"Fedex UK\"},{\"code\":\"globesticsinc\",\"name\":\"Globegistics Inc.\"},{\"code\":\"gls\",\"name\":\"GLS\"},{\"code\":\"glsitaly\",\"name\":\"GLS Italy\"},{\"code\":\"gojavas\",\"name\":\"Gojavas\"},{\"code\":\"hermesworld\",\"name\":\"Hermes\"},{\"code\":\"hermesde\",\"name\":\"Hermes Germany\"},{\"code\":\"postindia\",\"name\":\"India Post Domestic\"},{\"code\":\"postin\",\"name\":\"India Post International\"},{\"code\":\"interlinkexpress\",\"name\":\"Interlink Express\"},{\"code\":\"postil\",\"name\":\"Israel Post\"},{\"code\":\"italysda\",\"name\":\"Italy SDA\"},{\"code\":\"itella\",\"name\":\"Itella Posti\"},{\"code\":\"postjp\",\"name\":\"Japan Post\"},{\"code\":\"postkr\",\"name\":\"Korea Post\"},{\"code\":\"postfr\",\"name\":\"La Poste\"},{\"code\":\"laser\",\"name\":\"Laser Ship\"},{\"code\":\"postlv\",\"name\":\"Latvijas Pasts\"},{\"code\":\"postlt\",\"name\":\"Lietuvos Pa\\u0161tas\"},{\"code\":\"lpexpress\",\"name\":\"LP Express\"},{\"code\":\"postmy\",\"name\":\"Malaysia Post\"},{\"code\":\"hermesuk\",\"name\":\"myHermes UK\"},{\"code\":\"newgistics\",\"name\":\"Newgistics\"},{\"code\":\"omniva\",\"name\":\"Omniva\"},{\"code\":\"ontrac\",\"name\":\"Ontrac\"},{\"code\":\"parcelforce\",\"name\":\"Parcel Force\"},{\"code\":\"postpt\",\"name\":\"Portugal CTT\"},{\"code\":\"postdk\",\"name\":\"Post Danmark\"},{\"code\":\"postnl\",\"name\":\"Post NL\"},{\"code\":\"postnldomestic\",\"name\":\"Post NL Domestic\",\"required_attributes\":[\"track_postal_code\"]},{\"code\":\"postnl3s\",\"name\":\"Post NL International 3S\",\"required_attributes\":[\"track_postal_code\", \"track_destination_country\"]},{\"code\":\"postnord\",\"name\":\"PostNord Logistics\"},{\"code\":\"purolator\",\"name\":\"Purolator\"},{\"code\":\"rlcarriers\",\"name\":\"RL Carriers\"},{\"code\":\"postuk\",\"name\":\"Royal Mail\"},{\"code\":\"postru\",\"name\":\"Russian Post\"},{\"code\":\"sfexpress\",\"name\":\"S. F. Express\"},{\"code\":\"sagawa\",\"name\":\"Sagawa Transport\"},{\"code\":\"postsg\",\"name\":\"Singapore Post\"},{\"code\":\"skynet\",\"name\":\"SkyNet Worldwide Express\"},{\"code\":\"postse\",\"name\":\"Sweden Posten\"},{\"code\":\"postch\",\"name\":\"Swiss Post\"},{\"code\":\"posttw\",\"name\":\"Taiwan Post\"},{\"code\":\"postth\",\"name\":\"Thailand Thai Post\"},{\"code\":\"tnt\",\"name\":\"TNT\"},{\"code\":\"nexive\",\"name\":\"TNT Italy\"},{\"code\":\"tntuk\",\"name\":\"TNT UK\"},{\"code\":\"toll\",\"name\":\"Toll Global Express\"},{\"code\":\"ukmail\",\"name\":\"UK Mail\"},{\"code\":\"ups\",\"name\":\"UPS\"},{\"code\":\"upsfr\",\"name\":\"UPS Freight\"},{\"code\":\"iparcel\",\"name\":\"UPS i-parcel\"},{\"code\":\"upsmi\",\"name\":\"UPS Mail Innovations\"},{\"code\":\"usps\",\"name\":\"USPS\"},{\"code\":\"venipak\",\"name\":\"Venipak\"},{\"code\":\"wedo\",\"name\":\"WeDo\"},{\"code\":\"postws\",\"name\":\"World-Shipping Post\"},{\"code\":\"xdpexpress\",\"name\":\"XDP Express\",\"required_attributes\":[\"track_postal_code\"]},{\"code\":\"yamato\",\"name\":\"Yamato Japan\"},{\"code\":\"yanwen\",\"name\":\"YANWEN\"},{\"code\":\"yodel\",\"name\":\"Yodel\"},{\"code\":\"yrc\",\"name\":\"YRC\"}]}");
        }
        if (carriers != null) {
            // The carrier spinner is added first, so that any carrier-specific fields added below
            // follow it in the attribute list.
            attributes.add(carriers);
            // "carrier" is the same id that parseCarriers gives the spinner group, so this reads
            // the value the user picked in it.
            final String selectedCarrier = requiredFields.get("carrier");
            if (c.c(selectedCarrier)) {
                // Requirements are looked up by "carrier|" followed by the selected code. A code
                // whose list entry declared two required attributes makes the loop below add two
                // text fields.
                final String carrierKey = "carrier|" + selectedCarrier;
                final List<String> additionalAttributes = carriers.requirements.containsKey(carrierKey) ? carriers.requirements.get(carrierKey) : null;
                if (additionalAttributes != null) {
                    // Additional fields for a carrier required or shown
                    for (String additionalAttribute : additionalAttributes) {
                        // Each recognised attribute name gets a localised hint, and any other name
                        // is shown as its raw attribute name. The postcode, country and ship-date
                        // names match the keys that buildRequestBody reads back.
                        String hint;
                        switch (additionalAttribute) {
                            case "track_postal_code":
                                hint = ResourceHelper.getString(R.string.PostCodeHint);
                                break;
                            case "track_ship_date":
                                hint = ResourceHelper.getString(R.string.ShippingDateHint);
                                break;
                            case "track_destination_country":
                                hint = ResourceHelper.getString(R.string.Country);
                                break;
                            default:
                                hint = additionalAttribute;
                        }
                        // The attribute id is the requirement name itself, which is why
                        // buildRequestBody can fetch it from the stored parameters under that same
                        // key. The flag true matches the one passed for the carrier group.
                        attributes.add(new ProviderAttribute(additionalAttribute, hint, true, ProviderAttribute.Type.TEXT));
                    }
                }
            }
        }

        if (!carriersUpdating) {
            // The flag is raised before the age check. The fresh-cache branch lowers it again
            // straight away, while the refresh branch leaves it raised when it returns.
            carriersUpdating = true;
            // parseStored receives null when no refresh time was ever saved, and a null result
            // sends control to the refresh branch.
            final Date lastUpdate = DateHelper.parseStored(AppPreferences.getPreferences().getString("PROVIDER_PACKPIN_CACHE_LAST_UPDATE", null));
            // Reload the carrier list when it is missing or older than a day
            if (lastUpdate != null && !lastUpdate.before(new Date(System.currentTimeMillis() - 86400000L))) {
                carriersUpdating = false;
            } else {
                // A dedicated client is built for this single call. The three boolean options are
                // passed to the HttpClientFactory builder unchanged.
                final v.b clientBuilder = HttpClientFactory.createBuilder(true, false, false);
                final v client = new v(clientBuilder);
                final y.a builder = new y.a();
                // The request goes to the carriers endpoint and carries the same API key header as
                // the tracking request.
                builder.a("https://api.packpin.com/v2/carriers");
                builder.b("Packpin-Api-Key", "YOUR_PACKPIN_API_KEY");
                // FirebasePerfOkHttpClient.enqueue runs the call asynchronously and records
                // network performance. The method returns before any response arrives, and the
                // response is handled by a CarrierCallback given this provider.
                FirebasePerfOkHttpClient.enqueue(client.a(builder.a()), new CarrierCallback(this));
            }
        }
    }

    @Override
    public a0 buildRequestBody(Delivery delivery, int position, String deliveryNumber) {
        final JSONObject result = new JSONObject();
        try {
            // The delivery's stored parameter string at this position is parsed into a map. Its
            // keys are the attribute ids offered by addRequiredFields, such as "carrier" and the
            // track_* names.
            final Map<String, String> requiredFields = DeliveryParams.parseParams(DeliveryParams.getParamString(delivery, position));
            // The tracking code is always sent. The false argument is passed through to
            // DeliveryParams unchanged.
            result.put("code", DeliveryParams.getTrackingCode(delivery, position, false));
            final String selectedCarrier = requiredFields.get("carrier");
            // The carrier is sent only when it passes the c.c test. Without it, the body carries
            // just the code and any extra fields.
            if (c.c(selectedCarrier)) {
                result.put("carrier", selectedCarrier);
            }
            // Each optional field is copied only when the map holds it (non-null). For example,
            // the fields carrier=abc and track_postal_code=12345 give
            // {"code":…,"carrier":"abc","track_postal_code":"12345"}.
            final String postalCode = requiredFields.get("track_postal_code");
            if (postalCode != null) {
                result.put("track_postal_code", postalCode);
            }
            final String destinationCountry = requiredFields.get("track_destination_country");
            if (destinationCountry != null) {
                result.put("track_destination_country", destinationCountry);
            }
            final String shipDate = requiredFields.get("track_ship_date");
            if (shipDate != null) {
                result.put("track_ship_date", shipDate);
            }
        } catch (final JSONException e) {
            // A JSON failure is logged and not rethrown, so the body still goes out with whatever
            // keys were put before the failure.
            ExceptionLogger.log(e);
        }
        // The object is serialised and wrapped as the request body using HttpClientFactory's JSON
        // media type.
        return a0.a(HttpClientFactory.JSON_MEDIA_TYPE, result.toString());
    }

    /**
     * Builds the "carrier" spinner group from a JSON text whose "body" array holds objects with
     * "code", "name" and optional "required_attributes". It returns null when the text fails the
     * c.a test or when no option was added.
     */
    public static ProviderAttributeGroup parseCarriers(String respString) {
        if (c.a(respString)) return null;
        // The group's id is "carrier", the key that addRequiredFields and buildRequestBody use to
        // read the chosen carrier.
        final ProviderAttributeGroup carriersAttribute = new ProviderAttributeGroup("carrier", ResourceHelper.getString(R.string.Provider), true, ProviderAttribute.Type.SPINNER);
        try {
            final JSONObject respObject = new JSONObject(respString);
            final JSONArray carriers = respObject.getJSONArray("body");
            for (int i = 0, iMax = carriers.length(); i < iMax; ++i) {
                final JSONObject carrier = carriers.getJSONObject(i);
                // Code and name are mandatory per entry. A missing one throws and ends parsing at
                // that entry, and options added before it are kept.
                final String carrierKey = carrier.getString("code");
                final String carrierName = carrier.getString("name");
                final JSONArray requiredAttributes = carrier.optJSONArray("required_attributes");
                // An option is added only when c.b accepts the code and name. Requirements below
                // are still recorded for the entry either way.
                if (c.b(carrierKey, carrierName)) {
                    carriersAttribute.addOption(carrierKey, carrierName);
                }
                if (requiredAttributes != null) {
                    for (int a = 0, aMax = requiredAttributes.length(); a < aMax; ++a) {
                        final String additionalAttribute = requiredAttributes.getString(a);
                        if (!c.a(additionalAttribute)) {
                            // Only the three attribute names that addRequiredFields and
                            // buildRequestBody handle are recorded as requirements for this
                            // carrier's code. Any other name is logged and dropped.
                            switch (additionalAttribute) {
                            case "track_postal_code":
                            case "track_destination_country":
                            case "track_ship_date":
                                carriersAttribute.addRequirement("carrier", carrierKey, additionalAttribute);
                                break;
                            default:
                                TrackingLogger.getInstance(Deliveries.getContext()).logMessage("Packpin.parseAttributeSource: Unknown requirement: " + additionalAttribute);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (final JSONException e) {
            // Parsing stops at the first malformed entry. The group keeps what was read so far and
            // goes on to the size check below.
            TrackingLogger.getInstance(Deliveries.getContext()).logException("Packpin.parseAttributeSource", "JSONException", e);
        }
        // An empty group is reported as null, so callers can tell that a cached or downloaded list
        // gave no usable carriers. addRequiredFields relies on this to fall back to the built-in
        // list.
        return carriersAttribute.options.size() > 0 ? carriersAttribute : null;
    }

}
