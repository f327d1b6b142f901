/*
 * Describes one extra input a provider asks for: its key, label, whether it is required, and
 * whether it is free text or a spinner with fixed options.
 */
package de.mirezo.deliveries.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An extra input field of a provider; its value is kept under key in the delivery's query string.
 */
public class InputField {

    public enum FieldType { TEXT, SPINNER }

    public final String key;
    public final String label;
    public final boolean required;
    public final FieldType type;
    /**
     * Spinner entries: the stored value and the label shown, in the order added.
     */
    public final Map<String, String> options = new LinkedHashMap<>();

    /**
     * The fourth flag is true for every spinner and false for every text field; its use is not
     * shown.
     */
    public InputField(final String key, final String label, final boolean required, final boolean unused, final FieldType type) {
        this.key = key;
        this.label = label;
        this.required = required;
        this.type = type;
    }

    /**
     * Adding a value again replaces its label but keeps its original place in the spinner order.
     */
    public void addOption(final String value, final String label) {
        options.put(value, label);
    }
}
