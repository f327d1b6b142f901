/*
 * Tracking provider that builds tracking links, downloads and parses tracking data into statuses
 * and delivery details, reads tracking data out of pasted links, and offers a country picker. Each
 * barcode takes one of two paths, chosen by isDutch. For barcodes that isDutch accepts, fetchBody
 * downloads the given API URL and the details page from getUrlDefault and joins them around
 * DIVIDER; onResponse splits them again, sends the JSON half to parseJson and scans the HTML
 * half's table rows into statuses. Other barcodes get only the JSON body, which goes straight to
 * parseJson. The destination country is stored under the COUNTRY query key by setCountry and read
 * back when the non-Dutch URLs are built, so the same key must be used in both places and in the
 * loadDetails field.
 */
package de.mirezo.deliveries.providers;

import android.os.Parcelable;

import logging.Logger;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.data.RelativeDate;
import de.mirezo.deliveries.data.InputField;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryDetail;
import de.mirezo.deliveries.db.Status;

import helper.CountryCodes;
import builders.TrackingUrlBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import json.JsonUtils;

import storage.DeliveryDetailStore;
import storage.TrackingNumbers;
import tracking.QueryParams;
import storage.StatusFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.ParseCallback;

import org.apache.commons.lang3.StringUtils;

import helpers.DateParser;
import helpers.ResourceText;
import helpers.TextUtils;

import okhttp3.RequestBody;
import okhttp3.CookieJar;

import parsing.HtmlScanner;

/**
 * Provider for one carrier; it supplies URLs, fetching, parsing and link detection to the Provider
 * base class, which calls these overrides.
 */
public class PostNL extends Provider {

    /**
     * Static creator that Android's Parcelable mechanism needs to rebuild Provider instances from
     * a Parcel.
     */
    public static final Parcelable.Creator<Provider> CREATOR = new ProviderCreator();

    /**
     * Stores the country as the COUNTRY entry of the query-style parameters kept in the delivery
     * comment. The comment is parsed into a map, COUNTRY is added or replaced, and the rebuilt
     * string is written back. A null or empty country returns early, so an existing COUNTRY value
     * is never cleared by this method.
     */
    public final void setCountry(final Delivery delivery, final String country) {
        if (StringUtils.isEmpty(country)) {
            return;
        }
        final Map<String, String> queryMap = QueryParams.parse(delivery.getComment());
        queryMap.put("COUNTRY", country);
        final String newQuery = QueryParams.build(queryMap);
        delivery.set(Delivery.COMMENT, newQuery);
    }

    /**
     * Decides which fetch and parse path a barcode uses. Because && binds tighter than ||, any
     * barcode starting with "r" or "u" qualifies whatever its ending, while one starting with "l"
     * also needs an "nl" ending, matched without regard to case. The prefix tests are
     * case-sensitive, so "ls123nl" qualifies but "LS123NL" does not. A null barcode gives false,
     * because the StringUtils checks accept null.
     */
    public final boolean isDutch(final Delivery delivery, final int position) {
        final String barcode = TrackingNumbers.getTrackingId(delivery, position, false, false);
        return StringUtils.startsWithAny(barcode, "r", "u") || StringUtils.startsWith(barcode, "l") && StringUtils.endsWithIgnoreCase(barcode, "nl");
    }

    /**
     * Builds the link to the carrier's page. Barcodes accepted by isDutch get the details page
     * with the barcode added by TrackingUrlBuilder. Others get a tracking path of the form
     * barcode-country-postcode. A missing COUNTRY leaves that segment empty, for example
     * "ABC123--1234AB".
     */
    @Override
    public String getUrlDefault(final Delivery delivery, final int position) {
        if (isDutch(delivery, position)) {
            return TrackingUrlBuilder.build(delivery, position, true, false, new StringBuilder("http://www.postnl.post/details/?barcodes="));
        }
        final StringBuilder builder = new StringBuilder("https://tracking.postnl.nl/track-and-trace/").append(TrackingNumbers.getTrackingId(delivery, position, true, false)).append("-");
        final String country = QueryParams.get(TrackingNumbers.getQuery(delivery, position), "COUNTRY");
        return builder.append(country == null ? "" : country).append("-").append(TrackingNumbers.getPostCode(delivery, position, true, true)).toString();
    }

    /**
     * Builds the API URL in the same barcode-country-postcode form as the non-Dutch link in
     * getUrlDefault, followed by a language query. The language argument is ignored; only the
     * device locale decides the language.
     */
    @Override
    public String getUrl(final Delivery delivery, final int position, final String language) {
        // The tracking API is queried in the device language when it is supported
        final String defaultLanguage = Locale.getDefault().getLanguage();
        final String resultLanguage;
        // Languages outside this list fall back to English. For example, an "it" device locale
        // requests "en", and a "de" locale requests "de".
        if (!StringUtils.equalsAny(defaultLanguage, "fr", "de", "nl", "es", "zh")) {
            resultLanguage = "en";
        } else {
            resultLanguage = defaultLanguage;
        }
        final StringBuilder builder = new StringBuilder("https://tracking.postnl.nl/track-and-trace/api/trackAndTrace/").append(TrackingNumbers.getTrackingId(delivery, position, true, false)).append("-");
        final String country = QueryParams.get(TrackingNumbers.getQuery(delivery, position), "COUNTRY");
        return builder.append(country == null ? "" : country).append("-").append(TrackingNumbers.getPostCode(delivery, position, true, true)).append("?language=").append(resultLanguage).toString();
    }

    /**
     * Divides a numeric string by ten and truncates toward zero through the int cast. For example,
     * "305" becomes 30.5 and then "30", "5" becomes "0", and "-15" becomes "-1". A null or
     * non-numeric input returns null, which lets formatDimensions drop that part.
     */
    public final String toCmString(final String value) {
        if (value != null) {
            try {
                return "" + (int) (Double.parseDouble(value) / 10.0);
            } catch (NumberFormatException | NullPointerException t) {
                return null;
            }
        }
        return null;
    }

    /**
     * Height and depth are joined first and width is then put in front, so the order is width x
     * height x depth. With no width, 200 and 100 give "20 x 10 cm".
     */
    public final String formatDimensions(final JSONObject dimensions) {
        // Empty parts are skipped by join. For example, 300, 200 and 100 give "30 x 20 x
        // 10 cm". The " cm" suffix is always appended, even when every part is missing.
        return TextUtils.join(toCmString(JsonUtils.getString(dimensions, "width")), TextUtils.join(toCmString(JsonUtils.getString(dimensions, "height")), toCmString(JsonUtils.getString(dimensions, "depth")), " x "), " x ") + " cm";
    }

    /**
     * Builds a display address from the names and address objects. Company and person are joined
     * with ", ". Street and house number are joined with a space, and then the suffix is added
     * with a hyphen, so "Main", "12" and "A" give "Main 12-A". A null object gives null. With no
     * address object, only the joined name is returned, which may itself be null. The state
     * argument is always passed as null.
     */
    public final String formatAddress(final JSONObject obj) {
        if (obj == null) {
            return null;
        }
        String name = null;
        final JSONObject names = obj.optJSONObject("names");
        if (names != null) {
            name = TextUtils.join(JsonUtils.getString(names, "companyName"), JsonUtils.getString(names, "personName"), ", ");
        }
        final JSONObject address = obj.optJSONObject("address");
        if (address == null) {
            return name;
        }
        final String street = TextUtils.join(JsonUtils.getString(address, "street"), JsonUtils.getString(address, "houseNumber"), " ");
        return formatAddressNoState(name, TextUtils.join(street, JsonUtils.getString(address, "houseNumberSuffix"), "-"), null, JsonUtils.getString(address, "postalCode"), JsonUtils.getString(address, "town"), JsonUtils.getString(address, "country"));
    }

    /**
     * Marker that joins the JSON and HTML bodies. onResponse splits at its first occurrence, so
     * the marker must not appear inside the JSON body, or the split would land in the wrong place.
     */
    private static final String DIVIDER = "|DIVIDER|";

    /**
     * The first download uses the URL passed in. Barcodes that pass isDutch get a second download
     * of the details page, made with the same request body, headers and cookies. onResponse uses
     * the same isDutch test to decide whether to split, so both methods must see the same tracking
     * id for the body to be read correctly.
     */
    @Override
    public String fetchBody(final String url, final RequestBody request, final String authorization, final String cookie,
                            final boolean postRequest, final HashMap<String, String> requestProperties, final CookieJar additionalParams,
                            final Delivery delivery, final int position,
                            final ParseCallback<?, ?, ?> callback) {
        final String body1 = super.fetchBody(url, request, authorization, cookie, postRequest, requestProperties, additionalParams, delivery, position, callback);
        if (isDutch(delivery, position)) {
            // The JSON response and the details page are joined by the divider and split again in onResponse
            final String body2 = super.fetchBody(getUrlDefault(delivery, position), request, authorization, cookie, postRequest, requestProperties, additionalParams, delivery, position, callback);
            return new StringBuilder(body1).append(DIVIDER).append(body2).toString();
        } else {
            return body1;
        }
    }

    /**
     * Turns the JSON tracking response into statuses, an estimated date and details for one
     * tracking position. Under the colli object, the last value that is itself an object becomes
     * the parcel object used for everything below. If colli is missing or empty, or none of its
     * values is an object, the method returns without changes.
     */
    public final void parseJson(final String body, final Delivery delivery, final int position) {
        try {
            final JSONObject json = new JSONObject(body);
            JSONObject baseData = json.optJSONObject("colli");
            if (baseData == null || baseData.length() < 1) {
                return;
            }
            // The iterator belongs to the original colli object, so reassigning baseData inside
            // the loop does not change which keys are visited.
            final Iterator<String> dataValuesItr = baseData.keys();
            boolean baseValid = false;
            while (dataValuesItr.hasNext()) {
                final JSONObject baseDataObj = baseData.optJSONObject(dataValuesItr.next());
                if (baseDataObj != null) {
                    baseValid = true;
                    baseData = baseDataObj;
                }
            }
            if (!baseValid) {
                return;
            }
            final JSONArray observations = baseData.optJSONArray("observations");
            if (observations != null) {
                // Observations are read from the last index down to the first, so their statuses
                // are added in reverse array order.
                for (int i = observations.length() - 1; i >= 0; i--) {
                    final JSONObject obj = observations.getJSONObject(i);
                    final Date date = DateParser.parse("yyyy-MM-dd'T'HH:mm", JsonUtils.getString(obj, "observationDate"));
                    final String location = JsonUtils.getString(obj, "location");
                    addStatusParams(date, JsonUtils.getString(obj, "description"), location, delivery.getId(), position, false, true);
                }
            }
            // The current status phase is dated with the parcel's lastObservation field, not a
            // date inside statusPhase, and it uses the phase's message text.
            final JSONObject baseStatus = baseData.optJSONObject("statusPhase");
            if (baseStatus != null) {
                final Date date = DateParser.parse("yyyy-MM-dd'T'HH:mm", JsonUtils.getString(baseData, "lastObservation"));
                final String location = JsonUtils.getString(baseStatus, "location");
                addStatusParams(date, JsonUtils.getString(baseStatus, "message"), location, delivery.getId(), position, false, false);
            }
            // The estimated date prefers the end of the window and falls back to its start. For
            // example, a window from 10:00 to 12:00 sets 12:00. Only a window of type "specific"
            // also adds a planned-delivery status, showing the formatted range and dated with
            // StatusFactory.lastDate.
            final JSONObject eta = baseData.optJSONObject("eta");
            if (eta != null) {
                final String startDate = JsonUtils.getString(eta, "start");
                final String endDate = JsonUtils.getString(eta, "end");
                final Date start = DateParser.parse("yyyy-MM-dd'T'HH:mm", startDate);
                final Date end = DateParser.parse("yyyy-MM-dd'T'HH:mm", endDate);
                if (start != null || end != null) {
                    TrackingNumbers.setEstimatedDate(delivery, position, RelativeDate.create(end != null ? end : start, true));
                    if (StringUtils.equals(JsonUtils.getString(eta, "type"), "specific")) {
                        final String dateString = DateParser.formatRange(start, end);
                        if (StringUtils.isNotEmpty(dateString)) {
                            addStatusParams(StatusFactory.lastDate(delivery.getId(), position, false, true), ResourceText.getString(R.string.PlannedDelivery_, dateString), null, delivery.getId(), position, false, false);
                        }
                    }
                }
            }
            // Existing details are loaded once, and this same list is passed to every
            // addOrMergeDetail and addParsedWeight call, so each addition is checked against the
            // details already stored.
            final List<DeliveryDetail> totalDetailList = DeliveryDetailStore.load(delivery.getId(), position, false);
            final JSONObject details = baseData.optJSONObject("details");
            if (details != null) {
                final JSONObject dimensions = details.optJSONObject("dimensions");
                if (dimensions != null) {
                    final String dimString = formatDimensions(dimensions);
                    addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Dimensions, dimString), delivery, totalDetailList);
                    // The raw weight string is passed with the factor 1000.0 and the unit "kg",
                    // next to the dimensions detail.
                    addParsedWeight(JsonUtils.getString(dimensions, "weight"), 1000.0, "kg", delivery, position, totalDetailList);
                }
            }
            final String recipientString = formatAddress(baseData.optJSONObject("recipient"));
            addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Recipient, recipientString), delivery, totalDetailList);
            final String senderString = formatAddress(baseData.optJSONObject("sender"));
            addOrMergeDetail(DeliveryDetailStore.create(delivery.getId(), position, R.string.Sender, senderString), delivery, totalDetailList);
        } catch (JSONException e) {
            Logger.get(Deliveries.getContext()).error(getName(), "JSONException", e);
        }
    }

    /**
     * For barcodes that pass isDutch, the body is split at DIVIDER. When the marker is missing,
     * substringBefore returns the whole body as JSON and substringAfter returns an empty string,
     * so the HTML scan is skipped. The HTML table rows are collected into a list and added in one
     * call after the scan.
     */
    @Override
    public void onResponse(final String body, final Delivery delivery, final int position, final ParseCallback<?, ?, ?> callback) {
        if (isDutch(delivery, position)) {
            final String jsonPart = StringUtils.substringBefore(body, DIVIDER);
            if (StringUtils.isNotEmpty(jsonPart)) {
                parseJson(jsonPart, delivery, position);
            }
            final String htmlPart = StringUtils.substringAfter(body, DIVIDER);
            if (StringUtils.isNotEmpty(htmlPart)) {
                final HtmlScanner scanner = new HtmlScanner(htmlPart);
                final List<Status> statuses = new ArrayList<>();
                // Whitespace before each closing cell tag is removed so that the captured cell
                // texts carry no trailing spaces into the parsed date or the description.
                scanner.replaceAll("[\\s]+</td>", "</td>");
                scanner.skipTo("\"trackandtrace-table");
                scanner.skipTo("<tbody", "</tbody>");
                while (scanner.hasMore) {
                    // In each row, the first cell holds the date text in day-month-year
                    // hours:minutes format, and the next cell holds the description, which is
                    // HTML-unescaped.
                    final String dateString = scanner.findBetween("\">", "</td>");
                    final String dateDescription = TextUtils.unescape(scanner.findBetween(">", "</td>"));
                    final Date date = DateParser.parse("dd-MM-yyyy HH:mm", dateString);
                    statuses.add(StatusFactory.create(delivery.getId(), date, dateDescription, null, position));
                    // Moves to the next row; the loop ends once the scanner reports no more input.
                    scanner.skipTo("<tr", "</tbody>");
                }
                addStatuses(statuses, true, false, true);
            }
        } else {
            parseJson(body, delivery, position);
        }
    }

    @Override
    public int getId() {
        return R.string.PostNL;
    }

    @Override
    public int getBackgroundColorId() {
        return R.color.providerPostNlBackgroundColor;
    }

    @Override
    public int getTextColorId() {
        return android.R.color.white;
    }

    /**
     * Reads tracking data from links on one of the three carrier domains. The parameter checks run
     * in order and only the first match is used: "Barcode=", then "barcodes=", then "B=", then a
     * "trace/" path. Links on other hosts are ignored.
     */
    @Override
    public void onUrlDetected(final Delivery delivery, final String url) {
        if (StringUtils.containsAny(url, "postnl.nl", "postnl.be", "postnl.post")) {
            if (url.contains("Barcode=")) {
                final String id = extractUrlParam(url, "Barcode", false);
                delivery.set(Delivery.TRACKING_ID, id);
            } else if (url.contains("barcodes=")) {
                final String id = extractUrlParam(url, "barcodes", false);
                delivery.set(Delivery.TRACKING_ID, id);
            } else if (url.contains("B=")) {
                final String id = extractUrlParam(url, "B", false);
                delivery.set(Delivery.TRACKING_ID, id);
                // Country ("D") and post code ("P") are read only when a tracking id was actually
                // found. An empty country leaves any stored COUNTRY unchanged through setCountry.
                if (StringUtils.isNotEmpty(delivery.getTrackingId())) {
                    final String country = extractUrlParam(url, "D", false);
                    setCountry(delivery, country);
                    final String postCode = extractUrlParam(url, "P", false);
                    delivery.set(Delivery.POST_CODE, postCode);
                }
            } else if (url.contains("trace/")) {
                // Path format: <barcode>-<country>-<post code>
                final String path = extractDecoded(url, "trace/", "/", false);
                // At least two hyphens are needed to split the path. "ABC123-NL-1234AB" gives id
                // ABC123, country NL and post code 1234AB. "ABC123--1234AB" gives an empty
                // country, which setCountry ignores. "A-NL-12-34" gives post code "12-34". A path
                // with one hyphen or none, such as "A-NL", is stored whole as the tracking id.
                if (StringUtils.countMatches(path, "-") > 1) {
                    final String id = StringUtils.substringBefore(path, "-");
                    delivery.set(Delivery.TRACKING_ID, id);
                    final String country = StringUtils.substringBetween(path, "-", "-");
                    setCountry(delivery, country);
                    // The post code is taken after the second hyphen, so it is located by its
                    // position even when the country segment is empty.
                    final String postCode = StringUtils.substringAfter(StringUtils.substringAfter(path, "-"), "-");
                    delivery.set(Delivery.POST_CODE, postCode);
                } else {
                    delivery.set(Delivery.TRACKING_ID, path);
                }
            }
        }
    }

    @Override
    public boolean isAsm() {
        return true;
    }

    /**
     * Builds the country picker whose key, COUNTRY, matches the key that setCountry writes and the
     * URL builders read. Each addCountries call adds four resource-and-code pairs, with the field
     * passed after the first resource id. The last country does not fit a group of four and is
     * added directly with addOption. The finished field is added to the inherited details list.
     */
    @Override
    public void loadDetails() {
        final InputField country = new InputField("COUNTRY", ResourceText.getString(R.string.Country), true, true, InputField.FieldType.SPINNER);
        CountryCodes.addCountries(R.string.Afghanistan, country, "AF", R.string.AlandIslands, "AX", R.string.Albania, "AL", R.string.Algeria, "DZ");
        CountryCodes.addCountries(R.string.AmericanSamoa, country, "AS", R.string.Andorra, "AD", R.string.Angola, "AO", R.string.Anguilla, "AI");
        CountryCodes.addCountries(R.string.Antarctica, country, "AQ", R.string.Antigua, "AG", R.string.Argentina, "AR", R.string.Armenia, "AM");
        CountryCodes.addCountries(R.string.Aruba, country, "AW", R.string.Australia, "AU", R.string.Austria, "AT", R.string.Azerbaijan, "AZ");
        CountryCodes.addCountries(R.string.Bahamas, country, "BS", R.string.Bahrain, "BH", R.string.Bangladesh, "BD", R.string.Barbados, "BB");
        CountryCodes.addCountries(R.string.Belarus, country, "BY", R.string.Belgium, "BE", R.string.Belize, "BZ", R.string.Benin, "BJ");
        CountryCodes.addCountries(R.string.Bermuda, country, "BM", R.string.Bhutan, "BT", R.string.Bolivia, "BO", R.string.Bonaire, "BQ");
        CountryCodes.addCountries(R.string.Bosnia, country, "BA", R.string.Botswana, "BW", R.string.BouvetIsland, "BV", R.string.Brazil, "BR");
        CountryCodes.addCountries(R.string.BritishIOT, country, "IO", R.string.BruneiDarussalam, "BN", R.string.Bulgaria, "BG", R.string.BurkinaFaso, "BF");
        CountryCodes.addCountries(R.string.Burundi, country, "BI", R.string.Cambodia, "KH", R.string.Cameroon, "CM", R.string.Canada, "CA");
        CountryCodes.addCountries(R.string.CapeVerde, country, "CV", R.string.CaymanIslands, "KY", R.string.CentralAfricanRepublic, "CF", R.string.Chad, "TD");
        CountryCodes.addCountries(R.string.Chile, country, "CL", R.string.China, "CN", R.string.ChristmasIsland, "CX", R.string.CocosIslands, "CC");
        CountryCodes.addCountries(R.string.Colombia, country, "CO", R.string.Comoros, "KM", R.string.Congo, "CG", R.string.CongoDemocraticRepublic, "CD");
        CountryCodes.addCountries(R.string.CookIslands, country, "CK", R.string.CostaRica, "CR", R.string.CoteDIvoire, "CI", R.string.Croatia, "HR");
        CountryCodes.addCountries(R.string.Cuba, country, "CU", R.string.Curacao, "CW", R.string.Cyprus, "CY", R.string.CzechRepublic, "CZ");
        CountryCodes.addCountries(R.string.Denmark, country, "DK", R.string.Djibouti, "DJ", R.string.Dominica, "DM", R.string.DominicanRepublic, "DO");
        CountryCodes.addCountries(R.string.Ecuador, country, "EC", R.string.Egypt, "EG", R.string.ElSalvador, "SV", R.string.EquatorialGuinea, "GQ");
        CountryCodes.addCountries(R.string.Eritrea, country, "ER", R.string.Estonia, "EE", R.string.Ethiopia, "ET", R.string.FalklandIslands, "FK");
        CountryCodes.addCountries(R.string.FaroeIslands, country, "FO", R.string.Fiji, "FJ", R.string.Finland, "FI", R.string.France, "FR");
        CountryCodes.addCountries(R.string.FrenchGuiana, country, "GF", R.string.FrenchPolynesia, "PF", R.string.FrenchSouthernTerritories, "TF", R.string.Gabon, "GA");
        CountryCodes.addCountries(R.string.Gambia, country, "GM", R.string.Georgia, "GE", R.string.Germany, "DE", R.string.Ghana, "GH");
        CountryCodes.addCountries(R.string.Gibraltar, country, "GI", R.string.Greece, "GR", R.string.Greenland, "GL", R.string.Grenada, "GD");
        CountryCodes.addCountries(R.string.Guadeloupe, country, "GP", R.string.Guam, "GU", R.string.Guatemala, "GT", R.string.Guernsey, "GG");
        CountryCodes.addCountries(R.string.Guinea, country, "GN", R.string.GuineaBissau, "GW", R.string.Guyana, "GY", R.string.Haiti, "HT");
        CountryCodes.addCountries(R.string.HeardIsland, country, "HM", R.string.HolySee, "VA", R.string.Honduras, "HN", R.string.HongKong, "HK");
        CountryCodes.addCountries(R.string.Hungary, country, "HU", R.string.Iceland, "IS", R.string.India, "IN", R.string.Indonesia, "ID");
        CountryCodes.addCountries(R.string.Iran, country, "IR", R.string.Iraq, "IQ", R.string.Ireland, "IE", R.string.IsleOfMan, "IM");
        CountryCodes.addCountries(R.string.Israel, country, "IL", R.string.Italy, "IT", R.string.Jamaica, "JM", R.string.Japan, "JP");
        CountryCodes.addCountries(R.string.Jersey, country, "JE", R.string.Jordan, "JO", R.string.Kazakhstan, "KZ", R.string.Kenya, "KE");
        CountryCodes.addCountries(R.string.Kiribati, country, "KI", R.string.KoreaDemocraticPeoplesRepublic, "KP", R.string.KoreaRepublic, "KR", R.string.Kuwait, "KW");
        CountryCodes.addCountries(R.string.Kyrgyzstan, country, "KG", R.string.Lao, "LA", R.string.Latvia, "LV", R.string.Lebanon, "LB");
        CountryCodes.addCountries(R.string.Lesotho, country, "LS", R.string.Liberia, "LR", R.string.Libya, "LY", R.string.Liechtenstein, "LI");
        CountryCodes.addCountries(R.string.Lithuania, country, "LT", R.string.Luxembourg, "LU", R.string.Macao, "MO", R.string.Macedonia, "MK");
        CountryCodes.addCountries(R.string.Madagascar, country, "MG", R.string.Malawi, "MW", R.string.Malaysia, "MY", R.string.Maldives, "MV");
        CountryCodes.addCountries(R.string.Mali, country, "ML", R.string.Malta, "MT", R.string.MarshallIslands, "MH", R.string.Martinique, "MQ");
        CountryCodes.addCountries(R.string.Mauritania, country, "MR", R.string.Mauritius, "MU", R.string.Mayotte, "YT", R.string.Mexico, "MX");
        CountryCodes.addCountries(R.string.Micronesia, country, "FM", R.string.Moldova, "MD", R.string.Monaco, "MC", R.string.Mongolia, "MN");
        CountryCodes.addCountries(R.string.Montenegro, country, "ME", R.string.Montserrat, "MS", R.string.Morocco, "MA", R.string.Mozambique, "MZ");
        CountryCodes.addCountries(R.string.Myanmar, country, "MM", R.string.Namibia, "NA", R.string.Nauru, "NR", R.string.Nepal, "NP");
        CountryCodes.addCountries(R.string.Netherlands, country, "NL", R.string.NewCaledonia, "NC", R.string.NewZealand, "NZ", R.string.Nicaragua, "NI");
        CountryCodes.addCountries(R.string.Niger, country, "NE", R.string.Nigeria, "NG", R.string.Niue, "NU", R.string.NorfolkIsland, "NF");
        CountryCodes.addCountries(R.string.NorthernMarianaIslands, country, "MP", R.string.Norway, "NO", R.string.Oman, "OM", R.string.Pakistan, "PK");
        CountryCodes.addCountries(R.string.Palau, country, "PW", R.string.Palestine, "PS", R.string.Panama, "PA", R.string.PapuaNewGuinea, "PG");
        CountryCodes.addCountries(R.string.Paraguay, country, "PY", R.string.Peru, "PE", R.string.Philippines, "PH", R.string.Pitcairn, "PN");
        CountryCodes.addCountries(R.string.Poland, country, "PL", R.string.Portugal, "PT", R.string.PuertoRico, "PR", R.string.Qatar, "QA");
        CountryCodes.addCountries(R.string.Reunion, country, "RE", R.string.Romania, "RO", R.string.RussianFederation, "RU", R.string.Rwanda, "RW");
        CountryCodes.addCountries(R.string.SaintBarthelemy, country, "BL", R.string.SaintHelenaAscensionTristanDaCunha, "SH", R.string.SaintKittsNevis, "KN", R.string.SaintLucia, "LC");
        CountryCodes.addCountries(R.string.SaintMartinFrench, country, "MF", R.string.SaintPierreMiquelon, "PM", R.string.SaintVincentGrenadines, "VC", R.string.Samoa, "WS");
        CountryCodes.addCountries(R.string.SanMarino, country, "SM", R.string.SaoTome, "ST", R.string.SaudiArabia, "SA", R.string.Senegal, "SN");
        CountryCodes.addCountries(R.string.Serbia, country, "RS", R.string.Seychelles, "SC", R.string.SierraLeone, "SL", R.string.Singapore, "SG");
        CountryCodes.addCountries(R.string.SintMaartenDutch, country, "SX", R.string.Slovakia, "SK", R.string.Slovenia, "SI", R.string.SolomonIslands, "SB");
        CountryCodes.addCountries(R.string.Somalia, country, "SO", R.string.SouthAfrica, "ZA", R.string.SouthGeorgiaSouthSandwichIslands, "GS", R.string.SouthSudan, "SS");
        CountryCodes.addCountries(R.string.Spain, country, "ES", R.string.SriLanka, "LK", R.string.Sudan, "SD", R.string.Suriname, "SR");
        CountryCodes.addCountries(R.string.SvalbardJanMayen, country, "SJ", R.string.Swaziland, "SZ", R.string.Sweden, "SE", R.string.Switzerland, "CH");
        CountryCodes.addCountries(R.string.SyrianArabRepublic, country, "SY", R.string.Taiwan, "TW", R.string.Tajikistan, "TJ", R.string.Tanzania, "TZ");
        CountryCodes.addCountries(R.string.Thailand, country, "TH", R.string.TimorLeste, "TL", R.string.Togo, "TG", R.string.Tokelau, "TK");
        CountryCodes.addCountries(R.string.Tonga, country, "TO", R.string.Trinidad, "TT", R.string.Tunisia, "TN", R.string.Turkey, "TR");
        CountryCodes.addCountries(R.string.Turkmenistan, country, "TM", R.string.TurksCaicosIslands, "TC", R.string.Tuvalu, "TV", R.string.Uganda, "UG");
        CountryCodes.addCountries(R.string.Ukraine, country, "UA", R.string.UnitedArabEmirates, "AE", R.string.UnitedKingdom, "GB", R.string.UnitedStates, "US");
        CountryCodes.addCountries(R.string.UnitedStatesMinorOutlyingIslands, country, "UM", R.string.Uruguay, "UY", R.string.Uzbekistan, "UZ", R.string.Vanuatu, "VU");
        CountryCodes.addCountries(R.string.Venezuela, country, "VE", R.string.VietNam, "VN", R.string.VirginIslandsBritish, "VG", R.string.VirginIslandsUS, "VI");
        CountryCodes.addCountries(R.string.WallisFutuna, country, "WF", R.string.WesternSahara, "EH", R.string.Yemen, "YE", R.string.Zambia, "ZM");
        country.addOption("ZW", ResourceText.getString(R.string.Zimbabwe));

        details.add(country);
    }

}
