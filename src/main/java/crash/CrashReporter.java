/*
 * Sends every recorded non-fatal exception through one shared instance to a warning log entry that
 * carries its stack trace.
 */
package crash;

import android.util.Log;

/**
 * Records non-fatal exceptions; there is no crash-reporting service, so they are logged.
 */
public final class CrashReporter {

    private static final CrashReporter INSTANCE = new CrashReporter();

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    public void recordException(final Throwable throwable) {
        Log.w("Deliveries", "Non-fatal exception", throwable);
    }
}
