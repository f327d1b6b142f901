/*
 * String helpers for scraped pages: stripHtml turns markup into lines of plain text, join and
 * joinWrapped combine optional parts, between cuts text out by markers, and encode and unescape
 * wrap the URL and entity codecs.
 */
package helpers;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Turns HTML snippets and JSON values into display text, and joins, cuts and encodes text parts.
 */
public final class TextUtils {

    /**
     * Display text of an HTML cell or a JSON value; line breaks of the markup are kept.
     */
    public static String clean(final String html) {
        return stripHtml(html, false);
    }

    /**
     * Tags out, entities decoded, white space collapsed and trimmed; table cells are kept apart
     * by a space. Line breaks come only from the markup (br, p, div, li, tr); with singleLine they
     * become spaces, for one-line values such as dates, places and names. Empty lines are dropped.
     */
    public static String stripHtml(final String html, final boolean singleLine) {
        if (html == null) return null;
        // Order matters. Real white space collapses to spaces first, so only markup can create
        // line breaks. Block tags then become line breaks, cell tags a space, and other tags
        // vanish. Entities are decoded last, so an escaped tag comes out as visible text.
        final String text = StringEscapeUtils.unescapeHtml4(html.replaceAll("\\s+", " ")
                .replaceAll("(?i)<br\\s*/?>|</?(p|div|li|tr)\\b[^>]*>", "\n")
                .replaceAll("(?i)</?t[dh]\\b[^>]*>", " ")
                .replaceAll("<[^>]*>", ""));
        final StringBuilder result = new StringBuilder();
        // Non-breaking spaces count as ordinary spaces, so a line made only of them is dropped.
        for (final String line : text.replace('\u00a0', ' ').split("\n")) {
            // Example: "<tr><td>A</td><td>B</td></tr>" becomes lines "" and " A  B ", so the
            // method returns "A B".
            final String trimmed = line.replaceAll(" +", " ").trim();
            if (!trimmed.isEmpty()) {
                if (result.length() > 0) result.append(singleLine ? ' ' : '\n');
                result.append(trimmed);
            }
        }
        return result.toString();
    }

    /**
     * first + separator + second; an empty part is left out together with the separator.
     */
    public static String join(final String first, final String second, final String separator) {
        // Null counts as empty too, so join(null, null, ", ") returns null and join("", "x", ", ")
        // returns "x".
        if (StringUtils.isEmpty(first)) return second;
        if (StringUtils.isEmpty(second)) return first;
        return first + separator + second;
    }

    /**
     * text + open + extra + close, e.g. "Delivered (Signed)"; an empty part gives the other one alone.
     */
    public static String joinWrapped(final String text, final String extra, final String open, final String close) {
        if (StringUtils.isEmpty(text)) return extra;
        if (StringUtils.isEmpty(extra)) return text;
        return text + open + extra + close;
    }

    /**
     * The text after the first start up to the following end; null without start. A missing end
     * gives the rest of the text, as for a URL parameter that comes last (every URL-parameter
     * caller passes toEnd false), so toEnd changes nothing.
     */
    public static String between(final String text, final String start, final String end, final boolean toEnd) {
        if (text == null) return null;
        // Example: between("a=1&b=2", "b=", "&", false) finds no "&" after "b=" and returns "2".
        final int startIndex = text.indexOf(start);
        if (startIndex < 0) return null;
        final int from = startIndex + start.length();
        final int endIndex = text.indexOf(end, from);
        if (endIndex < 0) return text.substring(from);
        return text.substring(from, endIndex);
    }

    /**
     * A form or query value, URL-encoded as UTF-8.
     */
    public static String encode(final String value) {
        try {
            // Java requires UTF-8 support, so the catch does not run in practice; spaces become
            // "+" as in form encoding.
            return URLEncoder.encode(value, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * HTML entities decoded, e.g. "&amp;amp;" to "&amp;"; tags stay.
     */
    public static String unescape(final String html) {
        return StringEscapeUtils.unescapeHtml4(html);
    }
}
