/*
 * Converts between provider input strings of the form "k=v&k2=v2" and ordered maps. parse splits
 * on "&" and the first "=" and URL-decodes each part. build encodes each part with
 * TextUtils.encode and joins the pairs. get parses the string and looks up one key.
 */
package tracking;

import org.apache.commons.lang3.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import helpers.TextUtils;

/**
 * The "k=v&k2=v2" strings in which deliveries keep the values of a provider's input fields.
 */
public final class QueryParams {

    /**
     * Decoded pairs in their order, as a map the caller may change; null or "" gives an empty map.
     */
    public static Map<String, String> parse(final String query) {
        final Map<String, String> params = new LinkedHashMap<>();
        if (StringUtils.isEmpty(query)) return params;
        for (final String pair : query.split("&")) {
            // Example: "a=1&b=x%20y&c" gives a→"1", b→"x y" and c→"". Only the first "=" splits,
            // so "k=a=b" gives k→"a=b". A repeated key keeps its last value but its first
            // position. URLDecoder also turns "+" into a space.
            params.put(decode(StringUtils.substringBefore(pair, "=")), decode(StringUtils.substringAfter(pair, "=")));
        }
        return params;
    }

    public static String build(final Map<String, String> params) {
        final StringBuilder query = new StringBuilder();
        for (final Map.Entry<String, String> param : params.entrySet()) {
            // The separator goes before every pair but the first, so an empty map gives "".
            if (query.length() > 0) query.append('&');
            query.append(TextUtils.encode(param.getKey())).append('=').append(TextUtils.encode(param.getValue()));
        }
        return query.toString();
    }

    /**
     * Value of the key, or null.
     */
    public static String get(final String query, final String key) {
        // The whole string is parsed on every call.
        return parse(query).get(key);
    }

    private static String decode(final String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // The Java platform always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
