/*
 * Adds four spinner options to a field in one call, pairing each code with the text of its string
 * resource; the argument order puts name1 before field and code1.
 */
package helper;

import de.mirezo.deliveries.data.InputField;

import helpers.ResourceText;

/**
 * Adds countries to a spinner field, four at a time: each as its code with the name from a string
 * resource as label.
 */
public final class CountryCodes {

    public static void addCountries(final int name1, final InputField field, final String code1, final int name2, final String code2,
            final int name3, final String code3, final int name4, final String code4) {
        field.addOption(code1, ResourceText.getString(name1));
        field.addOption(code2, ResourceText.getString(name2));
        field.addOption(code3, ResourceText.getString(name3));
        field.addOption(code4, ResourceText.getString(name4));
    }
}
