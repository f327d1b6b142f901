/*
 * Forward-only cursor over a text. position marks where the next search starts, and hasMore
 * reports whether the last operation found its target. skipTo, findBetween and readAfter locate a
 * marker through find, which applies the stop markers, and then move position. readUntil and
 * nextLine read onward from position. replace and replaceAll edit content without moving position,
 * so callers edit first or call reset.
 */
package parsing;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a page line by line. Searches run forward from the current position; a search whose
 * marker is missing, or stands on a line after one of its stop markers, clears hasMore and
 * returns "".
 * Null and empty stop markers are ignored.
 */
public class HtmlScanner {

    /**
     * The scanned text.
     */
    public String content;

    /**
     * Whether the last search succeeded; after construction and reset, whether there is text.
     */
    public boolean hasMore;

    /**
     * Index into content where the next search begins; only reset moves it backwards.
     */
    private int position;

    public HtmlScanner(final String content) {
        this.content = content;
        reset();
    }

    /**
     * Back to the start of the text.
     */
    public void reset() {
        position = 0;
        hasMore = !content.isEmpty();
    }

    /**
     * Moves past the next marker and returns the whole line holding it.
     */
    public String skipTo(final String marker, final String... stops) {
        final int index = find(marker, stops);
        if (index < 0) return "";
        // Example: from position 0 in "a\nxx<b>yy\nz", skipTo("<b>") moves position to 7 and
        // returns "xx<b>yy"; on the first line lastIndexOf gives -1, so the line starts at 0.
        position = index + marker.length();
        final int lineEnd = content.indexOf('\n', index);
        return content.substring(content.lastIndexOf('\n', index - 1) + 1, lineEnd < 0 ? content.length() : lineEnd);
    }

    /**
     * Moves past each marker in turn, each search bounded by the stops.
     */
    public void skipToAll(final String[] markers, final String... stops) {
        for (final String marker : markers) {
            skipTo(marker, stops);
            // Stops at the first missing marker, leaving position after the last marker found.
            if (!hasMore) return;
        }
    }

    /**
     * The text between the next start and the following end, which may span lines; an empty
     * start reads from the current position. The stops bound the search for start, and a stop
     * before end reads nothing and clears hasMore.
     */
    public String findBetween(final String start, final String end, final String... stops) {
        final int index = find(start, stops);
        if (index < 0) return "";
        final int endIndex = content.indexOf(end, index + start.length());
        // This check compares raw positions from after start up to end, or up to the end of the
        // text when end is missing, so unlike find it is also blocked by a stop on the same line.
        final int stopIndex = firstStop(index + start.length(), stops);
        if (stopIndex >= 0 && stopIndex < (endIndex < 0 ? content.length() : endIndex)) {
            hasMore = false;
            return "";
        }
        position = index + start.length();
        return readUntil(end);
    }

    /**
     * The line after the line holding the marker.
     */
    public String readAfter(final String marker, final String... stops) {
        skipTo(marker, stops);
        // The stops apply twice: once to the search for the marker and once to the line after it.
        return hasMore ? nextLine(stops) : "";
    }

    /**
     * The text from the current position up to the marker, moving past it. Without the marker it
     * is the rest of the text, and hasMore is cleared.
     */
    public String readUntil(final String end) {
        final int index = content.indexOf(end, position);
        // Without the marker, position moves to the end, so later searches fail and reads return
        // "".
        final String text = content.substring(position, index < 0 ? content.length() : index);
        position = index < 0 ? content.length() : index + end.length();
        hasMore = index >= 0;
        return text;
    }

    /**
     * Moves to the start of the next line and returns that line, unless it holds a stop.
     */
    public String nextLine(final String... stops) {
        // Looks for the line break at or after position, so when position is mid-line, the rest of
        // that line is skipped.
        final int lineBreak = content.indexOf('\n', position);
        if (lineBreak < 0) {
            hasMore = false;
            return "";
        }
        final int lineEnd = content.indexOf('\n', lineBreak + 1);
        final String line = content.substring(lineBreak + 1, lineEnd < 0 ? content.length() : lineEnd);
        for (final String stop : stops) {
            if (StringUtils.isNotEmpty(stop) && line.contains(stop)) {
                hasMore = false;
                return "";
            }
        }
        // A blocked line leaves position unchanged, so a later call sees the same line again.
        position = lineBreak + 1;
        hasMore = true;
        return line;
    }

    /**
     * The text from the current position to the end.
     */
    public String remainder() {
        return content.substring(position);
    }

    public void replaceAll(final String regex, final String replacement) {
        content = content.replaceAll(regex, replacement);
    }

    public void replace(final String target, final String replacement) {
        content = content.replace(target, replacement);
    }

    private int find(final String marker, final String... stops) {
        int index = content.indexOf(marker, position);
        // Example: a stop on the marker's own line, even one before the marker, does not block,
        // but a stop on an earlier line does; with no marker, index is -1, the bound becomes 0 and
        // hasMore turns false.
        final int stopIndex = firstStop(position, stops);
        // A stop ends the search only on a line before the marker's line.
        if (stopIndex >= 0 && stopIndex < content.lastIndexOf('\n', index) + 1) {
            index = -1;
        }
        hasMore = index >= 0;
        return index;
    }

    /**
     * Index of the first stop at or after from, or -1.
     */
    private int firstStop(final int from, final String... stops) {
        int first = -1;
        for (final String stop : stops) {
            // Empty stops are skipped, because indexOf("") would match at from at once.
            final int stopIndex = StringUtils.isEmpty(stop) ? -1 : content.indexOf(stop, from);
            if (stopIndex >= 0 && (first < 0 || stopIndex < first)) first = stopIndex;
        }
        return first;
    }
}
