/*
 * Tracks Ninja Van parcels per region: the user picks a region code, which is stored as the REGION
 * query parameter and spliced into both the public tracking page address and the JSON API address.
 * Before the first API call, fetchBody scrapes the tracking page for the name of its app-*.js
 * bundle, downloads that script and fills the shared EVENT_NAMES map with event type codes and
 * their display texts. onResponse then parses the API JSON into service, sender and weight details
 * and status entries, translating each event type through that map. onUrlDetected works the other
 * way, reading the tracking id and region out of a pasted tracking page address.
 */
package de.mirezo.deliveries.providers;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.InputField;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;

import json.JsonUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import storage.DeliveryDetailStore;
import tracking.QueryParams;
import storage.TrackingNumbers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.ResourceText;
import helpers.TextUtils;

import helper.CountryCodes;
import builders.TrackingUrlBuilder;

import org.apache.commons.lang3.RegExUtils;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import tasks.ParseCallback;

import parsing.HtmlScanner;

public class Ninjavan extends Provider {

    /**
     * Maps event type codes (the text after "types.event." in the site script) to display texts.
     * Being static, one fill serves every delivery, and fetchBody fills it under a lock on the map
     * itself; until that succeeds, lookups in onResponse give null.
     */
    public static final HashMap<String, String> EVENT_NAMES = new HashMap<>();

    @Override
    public int getId() {
        return R.string.Ninjavan;
    }

    @Override
    public int getAltId() {
        return R.string.ShortNinjavan;
    }

    @Override
    public int getBackgroundColorId() {
        return android.R.color.black;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    @Override
    public void loadDetails() {
        // Adds one REGION spinner whose option values are the two-letter codes used in the site
        // addresses: id, my, ph and sg through CountryCodes, then th and vn added directly.
        final InputField iField = new InputField("REGION", ResourceText.getString(R.string.Country), true, true, InputField.FieldType.SPINNER);
        CountryCodes.addCountries(R.string.Indonesia, iField, "id", R.string.Malaysia, "my", R.string.Philippines, "ph",
                R.string.Singapore, "sg");
        iField.addOption("th", ResourceText.getString(R.string.Thailand));
        iField.addOption("vn", ResourceText.getString(R.string.VietNam));
        details.add(iField);
    }

    @Override
    public String getUrlDefault(final Delivery delivery, final int position) {
        // The region comes from the REGION parameter stored with this tracking number and follows
        // en- in the page path, so sg gives en-sg; a missing region leaves just en-.
        final String region = QueryParams.get(TrackingNumbers.getQuery(delivery, position), "REGION");
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("https://www.ninjavan.co/en-")
                        .append(region == null ? "" : region)
                        .append("/tracking?id="));
    }

    @Override
    public String getUrl(final Delivery delivery, final int position, final String concatTrackingNumber) {
        // Same REGION lookup as getUrlDefault, but here the region is the first path segment of
        // the API address, so my gives a path starting /my/dash/1.2.
        final String region = QueryParams.get(TrackingNumbers.getQuery(delivery, position), "REGION");
        return TrackingUrlBuilder.build(delivery, position, true, false,
                new StringBuilder("https://api.ninjavan.co/")
                        .append(region == null ? "" : region)
                        .append("/dash/1.2/public/orders?tracking_id="));
    }

    @Override
    public HashMap<String, String> getHeaders(final String url, final Delivery delivery, final int position) {
        final HashMap<String, String> headers = new HashMap<>(1);
        // The API request carries the human tracking page for the same region and number as its
        // Referer.
        headers.put("Referer", getUrlDefault(delivery, position));
        return headers;
    }

    @Override
    public String fetchBody(final String url, final RequestBody httpRequest, final String loadingMessage, final String encoding, final boolean cookies, final HashMap<String, String> headers,
                            final CookieJar context, final Delivery delivery, final int position,
                            final ParseCallback<?, ?, ?> callback) {
        // The lock makes concurrent first fetches wait while one thread fills EVENT_NAMES, so
        // later callers find the filled map instead of scraping again.
        synchronized (EVENT_NAMES) {
            // Only an empty map triggers the scrape; a failed scrape leaves it empty, so the next
            // fetch tries again, while a filled map is not reloaded here.
            if (EVENT_NAMES.size() < 1) {
                String main = super.fetchBody(getUrlDefault(delivery, position), null, loadingMessage, encoding, cookies, headers, context, delivery, position,
                        callback);
                // Every early return hands back an empty body without calling the API, so the
                // tracking request is skipped whenever the event names cannot be loaded.
                if (StringUtils.isEmpty(main)) {
                    return "";
                }
                // Takes the text between the first app- and the following .js in the page, the
                // variable part of the bundle name, which is then put back between /app- and .js
                // to fetch the script.
                final String jsFile = TextUtils.between(main, "app-", ".js", true);
                if (StringUtils.isEmpty(jsFile)) {
                    return "";
                }

                main = super.fetchBody("https://www.ninjavan.co/app-" + jsFile + ".js", null, loadingMessage, encoding, cookies, headers, context, delivery, position,
                        callback);
                if (StringUtils.isEmpty(main)) {
                    return "";
                }
                // Puts a line break before each quote that starts a types.event key or precedes
                // closing braces, so each event entry and each object end begins its own line for
                // the scanner.
                final HtmlScanner column = new HtmlScanner(RegExUtils.replaceAll(main, "[\\s]*\"(types\\.event|\\}+)", "\n\"$1"));
                // The first search runs without a stop marker so the scanner can reach the event
                // block; once a pair is found, later searches are bounded by a quote before a
                // closing brace, ending at that block.
                boolean first = true;
                while (column.hasMore) {
                    // StringUtils.split treats its separator as a set of characters, cutting at
                    // every quote or colon and dropping empty pieces: CREATE_ORDER":"Order created
                    // gives the key CREATE_ORDER and the text Order created.
                    final String[] spl = StringUtils.split(column.findBetween("\"types.event.", "\",", first ? null : "\"}"), "\":\"");
                    if (spl.length >= 2 && StringUtils.isNoneEmpty(spl)) {
                        EVENT_NAMES.put(StringUtils.trim(spl[0]), TextUtils.clean(spl[1]));
                        first = false;
                    }
                }
                // A script that yielded no pairs is treated like a failed download.
                if (EVENT_NAMES.size() < 1) {
                    return "";
                }
            }
        }
        // Only once the map holds names is the actual tracking request sent, with the caller's own
        // URL and body.
        return super.fetchBody(url, httpRequest, loadingMessage, encoding, cookies, headers, context, delivery, position, callback);
    }

    /**
     * A timestamp of the order or its events, shifted to local time.
     */
    private static Date parseTime(final String text) {
        // The pattern stops at minutes; when DateParser gives null, the null is returned and
        // handed on to the status.
        Date date = DateParser.parse("yyyy-MM-dd'T'HH:mm", text);
        if (date != null) {
            final Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(date);
            // ZONE_OFFSET is the raw offset of the default zone without daylight saving, so in a
            // zone at UTC+1 a parsed 10:00 becomes 11:00 all year round.
            final int offset = cal.get(Calendar.ZONE_OFFSET);
            date = new Date(date.getTime() + offset);
        }
        return date;
    }

    @Override
    public void onResponse(final String html, final Delivery delivery, final int position,
                           final ParseCallback<?, ?, ?> callback) {
        try {
            final JSONObject json = new JSONObject(html);
            // Stored details for this tracking number are loaded once and handed to every
            // addOrMergeDetail and addWeightKg call, so each helper sees what is already saved.
            final List<DeliveryDetail> details = DeliveryDetailStore.load(delivery.getId(), position, false);

            final String service = JsonUtils.getString(json, "service_type");
            addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position,
                    R.string.Service, service), delivery, details);

            final String sender = JsonUtils.getString(json, "shipper_short_name");
            addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position,
                    R.string.Sender, sender), delivery, details);

            final String createdAt = JsonUtils.getString(json, "created_at");
            if (StringUtils.isNotEmpty(createdAt)) {
                // The order creation time becomes its own status, labelled with the scraped
                // CREATE_ORDER text, which is null if EVENT_NAMES was never filled.
                addStatusParams(parseTime(createdAt), EVENT_NAMES.get("CREATE_ORDER"), null, delivery.getId(), position, false, false);
            }

            final JSONArray events = json.optJSONArray("events");
            if (events != null) {
                for (int i = 0; i < events.length(); ++i) {
                    final JSONObject event = events.getJSONObject(i);
                    String ev = JsonUtils.getString(event, "type");
                    // An empty or missing type is kept as it is, while a type with no entry in the
                    // map becomes null, and either is passed on as the status text.
                    if (StringUtils.isNotEmpty(ev)) {
                        ev = EVENT_NAMES.get(ev);
                    }
                    final String time = JsonUtils.getString(event, "time");
                    final JSONObject data = event.optJSONObject("data");
                    if (data != null) {
                        final JSONObject weight = data.optJSONObject("weight");
                        if (weight != null) {
                            // Only the new_value of the weight object in the event data is read,
                            // and it is passed on as a kilogram string.
                            addWeightKg(JsonUtils.getString(weight, "new_value"), delivery, position, details);
                        }
                    }

                    // Every event adds a status, even one without a known type or a parsable time.
                    addStatusParams(parseTime(time), ev, null, delivery.getId(), position, false, true);
                }
            }
        } catch (final JSONException e) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
    }

    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        // The id parameter is stored as the tracking id before the region is examined, so an
        // address without a region still sets the id.
        if (url.contains("ninjavan.co") && url.contains("id=")) {
            String value = extractUrlParam(url, "id", false);
            delivery.set(Delivery.TRACKING_ID, value);
            // The region is the text between the first hyphen and the next slash; for a page path
            // /en-sg/tracking that is sg. Without it, the comment is left untouched.
            value = TextUtils.between(url, "-", "/", true);
            if (StringUtils.isEmpty(value)) {
                return;
            }
            // The region is merged into the parameters already kept in the comment, replacing any
            // earlier REGION, and the whole set is written back as the comment.
            final Map<String, String> params = QueryParams.parse(delivery.getComment());
            params.put("REGION", value);
            value = QueryParams.build(params);
            delivery.set(Delivery.COMMENT, value);
        }
    }

}
