/*
 * Builds eBay Trading API request bodies and headers, and tells apart error codes that mean the
 * user must sign in again.
 */
package yc;

import okhttp3.Request;

/**
 * eBay Trading API calls (XML over POST to api.dll), authorised by the user's OAuth token.
 */
public final class EbayApi {

    /**
     * Device languages that are also eBay country domains (my.ebay.de, my.ebay.fr, ...).
     */
    public static final String[] LANGUAGE_DOMAINS = {"de", "fr", "it", "es", "nl", "pl"};

    /**
     * Sent on every call as X-EBAY-API-COMPATIBILITY-LEVEL.
     */
    private static final String COMPATIBILITY_LEVEL = "1193";

    /**
     * The request document of a call: body inside {@code <callNameRequest>}.
     */
    public static String buildRequest(final String callName, final String body) {
        // body is inserted as given, so it must already be well-formed XML in the eBay namespace.
        // For example, callName "GetOrders" yields GetOrdersRequest as the root element.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><" + callName + "Request xmlns=\"urn:ebay:apis:eBLBaseComponents\">"
                + body + "</" + callName + "Request>";
    }

    public static void addHeaders(final Request.Builder headers, final String callName, final String token) {
        headers.header("X-EBAY-API-CALL-NAME", callName);
        // Every call is sent with site id 0.
        headers.header("X-EBAY-API-SITEID", "0");
        headers.header("X-EBAY-API-COMPATIBILITY-LEVEL", COMPATIBILITY_LEVEL);
        headers.header("X-EBAY-API-IAF-TOKEN", token);
    }

    /**
     * True for the error codes of an invalid, expired or revoked token (931, 932, 16110, 17470).
     */
    public static boolean isAuthError(final String errorCode) {
        // A null errorCode gives false.
        return "931".equals(errorCode) || "932".equals(errorCode) || "16110".equals(errorCode) || "17470".equals(errorCode);
    }
}
