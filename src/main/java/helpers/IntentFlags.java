/*
 * UPDATE_CURRENT refreshes the extras of a matching pending intent; IMMUTABLE stops the receiving
 * app from changing it.
 */
package helpers;

import android.app.PendingIntent;

/**
 * Flags of the app's pending intents.
 */
public final class IntentFlags {

    public static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
}
