/*
 * Builds a header map that starts with exactly one entry and has an initial capacity the caller
 * chooses.
 */
package builders;

import java.util.HashMap;

/**
 * A header map holding one header; capacity is the number of entries the caller ends up with.
 */
public final class HeaderMapBuilder {

    public static HashMap<String, String> build(final int capacity, final String name, final String value) {
        // The capacity only sizes the table; the map still holds just this one entry.
        final HashMap<String, String> headers = new HashMap<>(capacity);
        headers.put(name, value);
        return headers;
    }
}
