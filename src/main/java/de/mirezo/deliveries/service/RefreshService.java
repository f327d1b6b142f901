/*
 * Runs a background service that performs full refreshes of deliveries marked for sync and books
 * its own next run with AlarmManager. The static start methods drop a start when the service is
 * already running or, for a synchronous start, when a still-valid alarm is pending. onHandleIntent
 * runs settings, network and interval checks before starting RefreshTask. onDestroy computes the
 * next time with computeNextRefreshTime and sets an alarm. It also stores the source and target
 * times in the default SharedPreferences so later starts can verify that alarm. The static
 * appContext and serviceRunningFlag are shared across starts, while stopRefresh sets
 * skipNextRefresh to end the cycle.
 */
package de.mirezo.deliveries.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import crash.CrashReporter;
import sql.Property;
import sql.Query;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.RefreshIndicator;
import storage.DeliveryStore;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.helpers.RefreshChecks;
import de.mirezo.deliveries.helpers.RefreshCleanup;
import de.mirezo.deliveries.network.NetworkState;
import de.mirezo.deliveries.preferences.TimePickerPreference;
import de.mirezo.deliveries.tasks.RefreshTask;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RefreshService extends BaseIntentService implements RefreshTask.Listener {
    /**
     * Holds the first non-null Context passed to any static entry point; later contexts are
     * ignored, and starting, stopping and alarm lookups all go through it.
     */
    private static Context appContext;
    /**
     * Copied from fromScheduler on each start and cleared in onDestroy; while true, onHandleIntent
     * skips both the enabled-setting check and the wait for the refresh interval.
     */
    private static boolean serviceRunningFlag;

    /**
     * Set by stopRefresh so onDestroy neither cancels nor books an alarm; onDestroy resets it
     * after honouring it.
     */
    private boolean skipNextRefresh;

    public RefreshService() {
        super("RefreshService");
        skipNextRefresh = false;
    }

    public RefreshService(final String name) {
        super(name);
        skipNextRefresh = false;
    }

    public static void startRefresh(final Context context, final Intent i) {
        startRefreshService(context, i, true, false);
    }

    /**
     * Returns silently when no context was ever supplied; otherwise starts the service unless one
     * of the two gates below drops the start.
     */
    public static void startRefreshService(final Context context, final Intent i, final boolean startAsync, final boolean fromScheduler) {
        if (ensureAppContext(context)) {
            if (appContext != null) {
                // Compares the class names of all running services, so a second start while this
                // service is alive is dropped.
                final List<ActivityManager.RunningServiceInfo> services = ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);
                boolean serviceIsRunning = false;
                final String serviceClassName = RefreshService.class.getName();
                if (services != null) {
                    for (final ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                        if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
                            serviceIsRunning = true;
                            break;
                        }
                    }
                }

                if (serviceIsRunning) {
                    return;
                }
            }

            if (!fromScheduler && !startAsync) {
                boolean scheduledRefreshExists = false;
                final SharedPreferences globalSharedPreferences = PreferenceManager.getDefaultSharedPreferences(Deliveries.getContext());
                final long lastSystemTimeRefreshCompleted = globalSharedPreferences.getLong("SCHEDULED_REFRESH_SOURCE", -1);
                long scheduledRefreshTime = -1L;
                // A schedule counts as valid only if its source time was stored, its target is
                // still in the future, recomputing from the same source gives the same target, and
                // the PendingIntent still exists. Example: source 10:00:01 and target 11:00:01
                // with a 60-minute interval; after the interval is changed to 30, recomputation
                // gives 10:30:01, the match fails, and the service starts.
                if (lastSystemTimeRefreshCompleted != -1 && ((scheduledRefreshTime = globalSharedPreferences.getLong("SCHEDULED_REFRESH", -1)) > System.currentTimeMillis() && scheduledRefreshTime == computeNextRefreshTime(context, globalSharedPreferences, lastSystemTimeRefreshCompleted, false) && getRefreshPendingIntent(appContext, PendingIntent.FLAG_NO_CREATE) != null)) {
                    scheduledRefreshExists = true;
                }

                if (scheduledRefreshExists) {
                    return;
                }
            }

            // Recorded before starting because onHandleIntent reads it to decide whether to bypass
            // the enabled and interval checks.
            serviceRunningFlag = fromScheduler;
            appContext.startService(i);
        }
    }

    /**
     * onStartCommand is passed as startAsync, so true skips the pending-alarm gate and only a
     * running service blocks the start.
     */
    public static void refreshNow(final Context context, final boolean onStartCommand) {
        if (!ensureAppContext(context)) {
            return;
        }

        startRefreshService(appContext, new Intent(appContext, RefreshService.class), onStartCommand, false);
    }

    /**
     * Returns true when the first time is the same as or later than the second, e.g. 23:15 against
     * 22:00.
     */
    private static boolean isBeforeOrEqual(final int hourOfDay0, final int minute0, final int hourOfDay1, final int minute1) {
        return hourOfDay0 > hourOfDay1 || (hourOfDay0 == hourOfDay1 && minute0 >= minute1);
    }

    /**
     * True only when the first time is strictly earlier than the second.
     */
    private static boolean isBefore(final int hourOfDay0, final int minute0, final int hourOfDay1, final int minute1) {
        return hourOfDay0 < hourOfDay1 || (hourOfDay0 == hourOfDay1 && minute0 < minute1);
    }

    /**
     * Returns the epoch-millisecond time of the next refresh counted from basisTime, with settings
     * in minutes. True picks the interval for the current network; false returns the scheduler's
     * wake-up period.
     */
    private static long computeNextRefreshTime(final Context context, final SharedPreferences prefs, final long basisTime, final boolean onlyEnabledPerformed) {
        BigInteger baseInterval;
        BigInteger mobileRestriction;
        // An unparseable value falls back to the default and the stored entry is removed so it is
        // not read again.
        try {
            baseInterval = new BigInteger(prefs.getString("REFRESH_INTERVAL", "60"));
        } catch (NullPointerException | NumberFormatException e) {
            baseInterval = new BigInteger("60");
            prefs.edit().remove("REFRESH_INTERVAL").apply();
        }

        try {
            mobileRestriction = new BigInteger(prefs.getString("REFRESH_MOBILE_RESTRICTION", "360"));
        } catch (NullPointerException | NumberFormatException e) {
            mobileRestriction = new BigInteger("360");
            prefs.edit().remove("REFRESH_MOBILE_RESTRICTION").apply();
        }

        final long baseIntervalLong = baseInterval.longValue();
        final long mobileRestrictionLong = mobileRestriction.longValue();

        long delay;
        // Wi-Fi uses REFRESH_INTERVAL and any other network REFRESH_MOBILE_RESTRICTION;
        // Long.MAX_VALUE is never reached by the current time and bypasses the quiet-time
        // adjustment.
        if (onlyEnabledPerformed) {
            if (NetworkState.isWifi(context)) {
                delay = basisTime + baseIntervalLong * 60L * 1000L;
            } else if (mobileRestrictionLong < 1) {
                // No refresh allowed on mobile connections
                return Long.MAX_VALUE;
            } else {
                delay = basisTime + mobileRestrictionLong * 60L * 1000L;
            }
        } else {
            if (mobileRestrictionLong < 1) {
                delay = basisTime + baseIntervalLong * 60L * 1000L;
            } else {
                // The greatest common divisor makes wake-ups line up with both intervals: 60 and
                // 360 give 60 minutes, 100 and 360 give 20, and onHandleIntent skips wake-ups that
                // are too early for the active network.
                final BigInteger gcd = baseInterval.gcd(mobileRestriction);

                delay = basisTime + gcd.longValue() * 60L * 1000L;
            }
        }

        // Without matching deliveries, don't allow refresh periods under 360 minutes (6 hours)
        if ((delay - basisTime) < 21600000L && !DeliveryStore.hasAny(Delivery.DO_SYNC.eq(true))) {
            // Example: a 60-minute result becomes basisTime plus 6 hours when no delivery has
            // DO_SYNC set.
            delay = basisTime + 21600000L;
        }

        // Check for quiet times
        final Calendar calDelay = Calendar.getInstance();
        // Read in the device's default time zone so its hour and minute compare against the quiet
        // window as wall-clock times.
        calDelay.setTimeInMillis(delay);
        if (prefs.getBoolean("REFRESH_QUIET", false)) {
            final Date quietTimeStartDate = TimePickerPreference.parseTime(prefs.getString("REFRESH_QUIET_START", "22:00"));
            final Date quietTimeEndDate = TimePickerPreference.parseTime(prefs.getString("REFRESH_QUIET_END", "06:00"));
            if (quietTimeStartDate != null && quietTimeEndDate != null) {
                final Calendar calQuietStart = Calendar.getInstance();
                final Calendar calQuietEnd = Calendar.getInstance();
                calQuietStart.setTime(quietTimeStartDate);
                calQuietEnd.setTime(quietTimeEndDate);

                final int nextHour = calDelay.get(Calendar.HOUR_OF_DAY);
                final int nextMin = calDelay.get(Calendar.MINUTE);

                final int quietStartHour = calQuietStart.get(Calendar.HOUR_OF_DAY);
                final int quietStartMin = calQuietStart.get(Calendar.MINUTE);

                final int quietEndHour = calQuietEnd.get(Calendar.HOUR_OF_DAY);
                final int quietEndMin = calQuietEnd.get(Calendar.MINUTE);

                boolean inQuietTime = false;
                // For 22:00 to 06:00, a candidate at 23:15 passes the first test and one at 02:10
                // passes the second.
                if (quietStartHour > quietEndHour) {
                    // e.g. 22:30 to 07:00
                    if (isBeforeOrEqual(nextHour, nextMin, quietStartHour, quietStartMin) || isBefore(nextHour, nextMin, quietEndHour, quietEndMin)) {
                        inQuietTime = true;
                    }
                } else {
                    // e.g. 00:05 to 05:30
                    if (isBeforeOrEqual(nextHour, nextMin, quietStartHour, quietStartMin) && isBefore(nextHour, nextMin, quietEndHour, quietEndMin)) {
                        inQuietTime = true;
                    }
                }

                // If we are in "quiet" time, move the delay to the end of the quiet time
                if (inQuietTime) {
                    // Quiet time spanning midnight, started on the same day: end is on the next day
                    if (calQuietStart.after(calQuietEnd) && calQuietStart.get(Calendar.HOUR_OF_DAY) <= calDelay.get(Calendar.HOUR_OF_DAY)) {
                        // Add a day
                        calDelay.add(Calendar.DATE, 1);
                    }
                    // Seconds and milliseconds of the candidate are kept. Example for 22:00 to
                    // 06:00 with the parsed start later than the end: 23:15 gets a day added and
                    // becomes 06:00 next day; 02:10 keeps its date and becomes 06:00 that day.
                    calDelay.set(Calendar.HOUR_OF_DAY, calQuietEnd.get(Calendar.HOUR_OF_DAY));
                    calDelay.set(Calendar.MINUTE, calQuietEnd.get(Calendar.MINUTE));

                    delay = calDelay.getTimeInMillis();
                }
            }
        }

        return delay;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if its process is killed while
        // started.
        return START_STICKY;
    }

    private void stopRefresh() {
        // Ends the periodic cycle: the next onDestroy books no alarm, so only a new start resumes
        // refreshing.
        skipNextRefresh = true;
        stopSelf();
    }

    public static void stopRefreshService(final Context context) {
        if (!ensureAppContext(context)) {
            return;
        }

        final Intent refreshService = new Intent(appContext, RefreshService.class);
        if (!ensureAppContext(appContext)) {
            return;
        }

        // The stored schedule and alarm are removed before stopping, so no alarm restarts the
        // service afterwards.
        cancelScheduledRefresh(appContext);
        appContext.stopService(refreshService);
    }

    private static void cancelScheduledRefresh(final Context context) {
        // Both keys are cleared first, so startRefreshService sees no schedule even when no alarm
        // is found below.
        PreferenceManager.getDefaultSharedPreferences(Deliveries.getContext()).edit().remove("SCHEDULED_REFRESH").remove("SCHEDULED_REFRESH_SOURCE").apply();

        // FLAG_NO_CREATE only looks up an existing PendingIntent; null means no alarm is
        // registered.
        final PendingIntent pendingIntent = getRefreshPendingIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) {
            return;
        }
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private static PendingIntent getRefreshPendingIntent(final Context context, final int flags) {
        if (context == null) {
            return null;
        }
        final Intent intent = new Intent(context, RefreshService.class);
        // Request code 12 with an explicit Intent for this class identifies one PendingIntent;
        // RefreshServiceReceiver builds the same pair, so its boot alarm is found, replaced and
        // cancelled here too.
        return PendingIntent.getService(context, 12, intent, flags);
    }

    /**
     * Returns false only when no context has ever been stored and none is given.
     */
    private static boolean ensureAppContext(final Context context) {
        if (appContext == null) {
            if (context == null) {
                return false;
            }
            appContext = context;
        }
        return true;
    }

    @Override
    public final Query createRefreshQuery() {
        // Selects every delivery whose DO_SYNC flag is true, with an empty property array.
        return DeliveryStore.query(Delivery.DO_SYNC.eq(true), new Property<?>[0]);
    }

    @Override
    public final void onRefreshFinished(final Context context) {
        RefreshIndicator.setRefreshing(context, false);
    }

    @Override
    public final void onDataLoaded(final boolean isRefresh, final Object data) {
    }

    @Override
    public final void onDataError(final boolean isRefresh, final String errorMessage) {
    }

    /**
     * Only the last path starts RefreshTask. Returns through stopRefresh end the schedule; plain
     * returns leave skipNextRefresh false, so onDestroy still books the next alarm.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Deliveries.getContext());

        // Stop refresh service if the refresh has now been disabled
        if (!serviceRunningFlag && !prefs.getBoolean("REFRESH_SERVICE_ENABLED", true)) {
            stopRefresh();
            return;
        }

        // Stop refresh service if there is nothing to refresh and external synchronisation is disabled
        if (!RefreshChecks.check(this, true) && !DeliveryStore.hasAny(Delivery.DO_SYNC.eq(true)) && prefs.getString("SYNC_EXTERNAL_AUTO_INTERVAL", "disabled").equals("disabled")) {
            stopRefresh();
            return;
        }

        // A true result ends this run without refreshing.
        if (RefreshChecks.check(this, false)) {
            return;
        }

        // Assess if a refresh is allowed on a roaming network
        if (NetworkState.isRoaming(getBaseContext()) && !prefs.getBoolean("NOTIFICATION_ROAMING", true)) {
            return;
        }

        // Check when the last full refresh was done
        final long lastRefreshTime = prefs.getLong("LAST_FULL_REFRESH", 0);
        // A stored time later than now is discarded and the refresh goes ahead. Otherwise the
        // network interval applies: on Wi-Fi with 60 minutes, a refresh at 10:00 makes a run at
        // 10:40 return early unless serviceRunningFlag is set.
        if (lastRefreshTime > System.currentTimeMillis()) {
            prefs.edit().remove("LAST_FULL_REFRESH").apply();
        } else if (System.currentTimeMillis() < computeNextRefreshTime(getBaseContext(), prefs, lastRefreshTime, true) && !serviceRunningFlag) {
            // If the last refresh is less than the configured refresh time ago,
            // skip this refresh now
            return;
        }

        // Perform the refresh now
        RefreshIndicator.setRefreshing(this, true);
        // This service is passed as the RefreshTask.Listener whose callbacks are implemented
        // above.
        final RefreshTask fullRefreshTask = new RefreshTask(this, true, false, this);
        fullRefreshTask.run(true, new Object[0]);
    }

    @Override
    public void onDestroy() {
        // Cleared first so a later start is not treated as scheduler-driven.
        serviceRunningFlag = false;

        try {
            // Schedule the next full refresh
            if (!skipNextRefresh) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Deliveries.getContext());

                // Cancel any scheduled refresh
                cancelScheduledRefresh(this);

                // Check if user disabled refresh after this last refresh
                if (!prefs.getBoolean("REFRESH_SERVICE_ENABLED", true)) {
                    // Sets skipNextRefresh and stops, so no alarm is booked.
                    stopRefresh();
                } else {
                    // Example: with 60 and 360 minutes, deliveries to sync and no quiet time,
                    // destruction at 10:00:00 stores source 10:00:01 and target 11:00:01.
                    final long systemTimeNow = System.currentTimeMillis() + 1000L; // Add 1 sec.
                    // False gives the combined period, so the alarm fires whichever network is
                    // active then and onHandleIntent applies the network-specific interval.
                    final long nextRefreshTime = computeNextRefreshTime(getBaseContext(), prefs, systemTimeNow, false);

                    // Save the source time and the computed target time of the scheduled refresh
                    prefs.edit().putLong("SCHEDULED_REFRESH", nextRefreshTime).putLong("SCHEDULED_REFRESH_SOURCE", systemTimeNow).apply();

                    // FLAG_UPDATE_CURRENT reuses the matching PendingIntent, so this alarm
                    // replaces any earlier one for it.
                    final PendingIntent pendingRefreshIntent = getRefreshPendingIntent(this, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Set an alarm for the next full refresh: exact from API 19, also while idle from API 23
                    final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    if (Build.VERSION.SDK_INT < 19) {
                        am.set(AlarmManager.RTC_WAKEUP, nextRefreshTime, pendingRefreshIntent);
                    } else if (Build.VERSION.SDK_INT < 23) {
                        am.setExact(AlarmManager.RTC_WAKEUP, nextRefreshTime, pendingRefreshIntent);
                    } else {
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextRefreshTime, pendingRefreshIntent);
                    }
                }
            } else {
                // Reset so the flag affects only this one destruction.
                skipNextRefresh = false;
            }

            RefreshCleanup.cleanUp();
            RefreshIndicator.setRefreshing(this, false);
        } catch (final Exception e) {
            // Failures are reported instead of thrown, so super.onDestroy below still runs.
            CrashReporter.getInstance().recordException(e);
        }
        super.onDestroy();
    }
}
