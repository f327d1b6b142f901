/*
 * Reads the language of the default locale, which follows the device setting, and compares it with
 * a code exactly, so "DE" does not match "de".
 */
package language;

import java.util.Locale;

/**
 * The language of the device, which picks the language of the requested pages.
 */
public final class LanguageChecker {

    /**
     * The ISO language code of the device, e.g. "de".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isLanguage(final String language) {
        return getLanguage().equals(language);
    }
}
