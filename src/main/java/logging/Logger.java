/*
 * Writes errors to logcat under one tag; the three-argument form also hands the throwable to the
 * crash reporter, while the one-argument form only logs.
 */
package logging;

import android.content.Context;
import android.util.Log;

import crash.CrashReporter;

/**
 * The app's log of unexpected data; parse failures also go to the crash reporter.
 */
public final class Logger {

    private static final String TAG = "Deliveries";
    private static final Logger INSTANCE = new Logger();

    /**
     * One instance for the process; callers pass the application context.
     */
    public static Logger get(final Context context) {
        return INSTANCE;
    }

    /**
     * A failure of source (e.g. a provider name) while reading what; the caller goes on with what it
     * has parsed.
     */
    public void error(final String source, final String what, final Throwable throwable) {
        // Only source and what reach logcat; the stack trace goes to the crash reporter alone.
        Log.e(TAG, source + ": " + what);
        CrashReporter.getInstance().recordException(throwable);
    }

    public void error(final String message) {
        Log.e(TAG, message);
    }
}
