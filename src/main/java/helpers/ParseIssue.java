/*
 * Tags for page text that could not be read: shipment state, arrival estimate and date, and the
 * carrier's provider, date and time.
 */
package helpers;

/**
 * Kinds of shop page text that could not be parsed; each is logged with the text.
 */
public enum ParseIssue {
    AMAZON_STATE,
    AMAZON_ETA,
    AMAZON_DATE,
    AMAZON_LOGISTICS_PROVIDER,
    AMAZON_LOGISTICS_DATE,
    AMAZON_LOGISTICS_TIME
}
