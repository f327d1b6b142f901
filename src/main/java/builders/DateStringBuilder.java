package builders;

import java.util.Date;
import java.util.Locale;

import helpers.DateParser;

/**
 * Parses a date and a time given as separate texts.
 */
public final class DateStringBuilder {

    /**
     * Parses date + separator + time with the pattern, e.g. "05 March 2021" + " " + "14:30" with
     * "dd MMMMM yyyy HH:mm"; null when it does not parse.
     */
    public static Date build(final String date, final String separator, final String time, final String pattern) {
        return DateParser.parse(pattern, date + separator + time);
    }

    /**
     * As above, with the month and day names of the locale.
     */
    public static Date build(final String date, final String separator, final String time, final String pattern, final Locale locale) {
        return DateParser.parse(pattern, date + separator + time, locale);
    }
}
