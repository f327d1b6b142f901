/*
 * Date helpers built on SimpleDateFormat and Calendar. The parsers turn unreadable text into null,
 * and format and parseDate share one fixed storage pattern. adjustYear repairs dates read without
 * a year, and the clean-up methods run on text before parsing. The display methods format single
 * dates and ranges in the device locale. Each call builds a fresh SimpleDateFormat, so no format
 * instance is shared between threads.
 */
package helpers;

import android.content.Context;

import org.apache.commons.lang3.RegExUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import de.mirezo.deliveries.Deliveries;

/**
 * Reads dates from page and API texts, writes the stored date text, and formats dates for display.
 */
public final class DateParser {

    /**
     * Text form of every date in the database: it sorts as text and keeps the milliseconds.
     */
    private static final String DATABASE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * German month names that differ from the English ones; full names come before abbreviations.
     */
    private static final String[][] GERMAN_MONTHS = {{"Januar", "January"}, {"Februar", "February"},
            {"M\u00e4rz", "March"}, {"Juni", "June"}, {"Juli", "July"}, {"Oktober", "October"},
            {"Dezember", "December"}, {"Mai", "May"}, {"M\u00e4r", "Mar"}, {"Mrz", "Mar"}, {"Okt", "Oct"},
            {"Dez", "Dec"}};

    /**
     * Pattern with English names, as the pages use when no locale is given.
     */
    public static DateFormat formatFor(final String pattern) {
        return formatFor(pattern, Locale.US);
    }

    public static DateFormat formatFor(final String pattern, final Locale locale) {
        // A new instance per call, because SimpleDateFormat keeps parse state and is not
        // thread-safe.
        return new SimpleDateFormat(pattern, locale);
    }

    /**
     * Null for a null or unparsable text.
     */
    public static Date parse(final DateFormat format, final String text) {
        if (text == null) return null;
        try {
            // SimpleDateFormat is lenient by default, so with "d MMM" the text "32 Jan" gives 1
            // February rather than null; text after the matched part is ignored.
            return format.parse(text);
        } catch (final ParseException e) {
            return null;
        }
    }

    public static Date parse(final String pattern, final String text) {
        return parse(formatFor(pattern), text);
    }

    public static Date parse(final String pattern, final String text, final Locale locale) {
        return parse(formatFor(pattern, locale), text);
    }

    /**
     * The stored text of a date; null stays null.
     */
    public static String format(final Date date) {
        // A Date has no zone, so the text is written in the device's default zone; parseDate must
        // run in the same zone to get back the same instant.
        return date == null ? null : formatFor(DATABASE_PATTERN).format(date);
    }

    /**
     * A date from its stored text; null for null or unreadable text.
     */
    public static Date parseDate(final String text) {
        return parse(DATABASE_PATTERN, text);
    }

    /**
     * A date parsed without a year gets the latest year that does not put it in the future; a
     * day of slack covers the time zone of the page.
     */
    public static Date adjustYear(final Date date) {
        if (date == null) return null;
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Only the year changes, while month, day and time stay as parsed; because Calendar is
        // lenient, a 29 February moved into a non-leap year rolls to 1 March.
        calendar.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
        final Calendar limit = Calendar.getInstance();
        // The limit is now plus one day, so a date up to 24 hours ahead still counts as this year.
        limit.add(Calendar.DAY_OF_YEAR, 1);
        // Example: on 10 January a parsed 28 December first gets this year, which lies past
        // tomorrow, so it moves back one year; a parsed 11 January at 00:00 stays in this year.
        if (calendar.after(limit)) {
            calendar.add(Calendar.YEAR, -1);
        }
        return calendar.getTime();
    }

    /**
     * The date must not be null; the result is midnight in the device zone.
     */
    public static Date startOfDay(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The day of day at the time of day of time.
     */
    public static Date combine(final Date day, final Date time) {
        // Both dates are read in the device zone; the date fields of time and the clock fields of
        // day are dropped.
        final Calendar clock = Calendar.getInstance();
        clock.setTime(time);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, clock.get(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, clock.get(Calendar.MILLISECOND));
        return calendar.getTime();
    }

    /**
     * Ordinal suffixes are removed from day numbers, so "Monday 3rd June" parses as "Monday 3 June".
     */
    public static String normalizeDate(final String text) {
        // The lookbehind keeps the digits, so "21st" becomes "21", while "st" after a letter, as
        // in "August", stays.
        return RegExUtils.replaceAll(text, "(?<=\\d)(st|nd|rd|th)\\b", "");
    }

    /**
     * German month names and abbreviations become English, for patterns with English names.
     */
    public static String translateMonths(final String text) {
        String result = text;
        for (final String[] month : GERMAN_MONTHS) {
            // \b on both sides replaces whole words only, so "Okt." becomes "Oct." while "Okt"
            // inside a longer word stays; each pass works on the result of the pass before.
            result = RegExUtils.replaceAll(result, "\\b" + month[0] + "\\b", month[1]);
        }
        return result;
    }

    /**
     * Display text of a date in the given DateFormat style (e.g. DateFormat.SHORT), with the time
     * in the user's 12/24-hour format when withTime is set; the context is needed only for the
     * time. A null date gives "". The last flag is false at every caller.
     */
    public static String formatRelative(final Context context, final Date date, final int style, final boolean withTime, final boolean unused) {
        if (date == null) return "";
        // The date part uses the default locale and zone; the time part follows the user's
        // 12/24-hour setting, not the style.
        final String day = DateFormat.getDateInstance(style).format(date);
        return withTime ? day + " " + android.text.format.DateFormat.getTimeFormat(context).format(date) : day;
    }

    /**
     * "start - end" with dates and times; an end on the same day shows only its time. A missing
     * bound gives the other one alone.
     */
    public static String formatRange(final Date start, final Date end) {
        final Context context = Deliveries.getContext();
        if (start == null || end == null) {
            // When exactly one bound is null, that bound is shown alone with its time; when both
            // are null, formatRelative gives "".
            return formatRelative(context, start != null ? start : end, DateFormat.SHORT, true, false);
        }
        // Example: 3 June 09:00 to 3 June 17:00 gives the short date with 09:00, then " - 17:00";
        // an end on 4 June repeats its date.
        final String to = startOfDay(start).equals(startOfDay(end))
                ? android.text.format.DateFormat.getTimeFormat(context).format(end)
                : formatRelative(context, end, DateFormat.SHORT, true, false);
        return formatRelative(context, start, DateFormat.SHORT, true, false) + " - " + to;
    }
}
