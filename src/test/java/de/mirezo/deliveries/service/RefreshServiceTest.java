/*
 * Starts RefreshService one run at a time under Robolectric and checks the alarm it arms, read
 * from ShadowAlarmManager, against the SCHEDULED_REFRESH_SOURCE time the service records. Tests
 * write preference strings and flags and save a DHL delivery marked for sync when work is needed.
 * They then call run and inspect the next alarm, LAST_FULL_REFRESH and the delivery's last update.
 * Other tests go through SettingsActivity to disable refresh or accept the restart prompt, and
 * through the boot receiver.
 */
package de.mirezo.deliveries.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import database.Database;
import de.mirezo.deliveries.LaunchActivity;
import de.mirezo.deliveries.RefreshIndicator;
import de.mirezo.deliveries.SettingsActivity;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.providers.DHL;

/**
 * The deliveries here are DHL's, which the app does not look up, so no run reaches a carrier.
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshServiceTest {

    /**
     * One minute in milliseconds, the unit of every alarm offset below.
     */
    private static final long MINUTE = 60000L;

    /**
     * The default zone is captured when the test object is built, so tearDown can undo the zone
     * set by the quiet-hours test.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The service keeps the first context of the process in a static.
        ReflectionHelpers.setStaticField(RefreshService.class, "appContext", null);
        // RefreshIndicator keeps a static refreshing flag that would otherwise carry over from an
        // earlier test.
        ReflectionHelpers.setStaticField(RefreshIndicator.class, "refreshing", false);
        app = RuntimeEnvironment.getApplication();
        // The service settings are written to the default shared preferences with commit, so each
        // write is complete before run.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void nextAlarmFollowsTheGcdOfIntervalAndMobileRestriction() {
        final Delivery delivery = saveActiveDelivery();
        prefs.edit().putString("REFRESH_INTERVAL", "45").putString("REFRESH_MOBILE_RESTRICTION", "60").commit();
        run();
        assertNotNull(reload(delivery).getLastUpdated());
        // With an interval of 45 and a restriction of 60, the expected step is their greatest
        // common divisor, 15 minutes after the recorded source time. SCHEDULED_REFRESH must hold
        // the same trigger.
        assertEquals(scheduledSource() + 15 * MINUTE, nextAlarm().triggerAtTime);
        assertEquals(prefs.getLong("SCHEDULED_REFRESH", -1), nextAlarm().triggerAtTime);
        // The alarm's PendingIntent starts RefreshService itself.
        assertEquals(RefreshService.class.getName(), shadowOf(nextAlarm().operation).getSavedIntent().getComponent().getClassName());

        // Never on mobile data: the interval alone.
        prefs.edit().putString("REFRESH_MOBILE_RESTRICTION", "0").commit();
        run();
        assertEquals(scheduledSource() + 45 * MINUTE, nextAlarm().triggerAtTime);
    }

    @Test
    public void quietHoursAcrossMidnightMoveTheAlarmToTheirEnd() {
        saveActiveDelivery();
        prefs.edit().putBoolean("REFRESH_QUIET", true).commit();
        // A time zone in which the alarm an hour from now falls at about 23:30, inside 22:00-06:00.
        final long dayMillis = 24 * 60 * MINUTE;
        // offset is the shift that puts now plus one hour at 23:30 local time. For example, if now
        // plus one hour is 10:00 UTC, then 23:30 minus 10:00 gives 13.5 hours. That is at least
        // half a day, so it becomes -10.5 hours, keeping the zone within twelve hours of UTC.
        final long offset = Math.floorMod(23 * 60 * MINUTE + 30 * MINUTE - (System.currentTimeMillis() + 60 * MINUTE) % dayMillis, dayMillis);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset >= dayMillis / 2 ? offset - dayMillis : offset), "Test"));
        run();

        final Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(nextAlarm().triggerAtTime);
        // In that zone the alarm must fall at exactly 06:00, the end of the quiet hours.
        assertEquals(6, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, alarm.get(Calendar.MINUTE));
        final long wait = nextAlarm().triggerAtTime - (scheduledSource() + 60 * MINUTE);
        // 23:30 to 06:00 is 6.5 hours. The bounds allow up to half an hour of drift, since offset
        // was computed from a clock read taken just before the service recorded its source.
        assertTrue(wait > 6 * 60 * MINUTE && wait <= 7 * 60 * MINUTE);
    }

    @Test
    public void withoutActiveDeliveriesTheAlarmWaitsSixHours() {
        // Import from accounts keeps the service running although nothing is active.
        prefs.edit().putString("SYNC_EXTERNAL_AUTO_INTERVAL", "1440").commit();
        run();
        // With no active delivery, the next alarm is six hours after the source.
        assertEquals(scheduledSource() + 6 * 60 * MINUTE, nextAlarm().triggerAtTime);
    }

    @Test
    public void runIsSkippedWhileTheLastFullRefreshIsRecent() {
        final Delivery delivery = saveActiveDelivery();
        final long lastRefresh = System.currentTimeMillis() - 10 * MINUTE;
        prefs.edit().putLong("LAST_FULL_REFRESH", lastRefresh).commit();
        run();
        // A full refresh ten minutes ago counts as recent. The run leaves LAST_FULL_REFRESH as it
        // was and does not update the delivery.
        assertEquals(lastRefresh, prefs.getLong("LAST_FULL_REFRESH", 0));
        assertNull(reload(delivery).getLastUpdated());
    }

    @Test
    public void lastFullRefreshInTheFutureIsDiscarded() {
        final Delivery delivery = saveActiveDelivery();
        final long now = System.currentTimeMillis();
        prefs.edit().putLong("LAST_FULL_REFRESH", now + 24 * 60 * MINUTE).commit();
        run();
        final long lastRefresh = prefs.getLong("LAST_FULL_REFRESH", 0);
        // A stored time a day ahead is not taken as recent. The run refreshes the delivery and
        // writes a time between the test's start and now.
        assertTrue(lastRefresh >= now && lastRefresh <= System.currentTimeMillis());
        assertNotNull(reload(delivery).getLastUpdated());
    }

    @Test
    public void disablingRefreshStopsTheServiceAndCancelsTheAlarm() {
        saveActiveDelivery();
        run();
        assertNotNull(nextAlarm());

        // The settings screen is set up so that it reacts to the flag change. Turning refresh off
        // cancels the alarm, leaves SCHEDULED_REFRESH absent or -1, and stops the service.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        prefs.edit().putBoolean("REFRESH_SERVICE_ENABLED", false).commit();
        assertNull(nextAlarm());
        assertEquals(-1, prefs.getLong("SCHEDULED_REFRESH", -1));
        assertEquals(RefreshService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // A start while disabled stops at once and arms nothing.
        final ServiceController<RefreshService> service = Robolectric.buildService(RefreshService.class).create();
        service.get().onHandleIntent(new Intent());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroying the service after it stopped itself must not arm an alarm either.
        assertNull(nextAlarm());
    }

    @Test
    public void bootArmsTheAlarmInThirtySeconds() {
        final long before = System.currentTimeMillis();
        // The boot broadcast alone, with no delivery saved, must arm an RTC_WAKEUP alarm 30
        // seconds out. The bounds are two clock reads, one taken before the call and one after.
        new RefreshServiceReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        final ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        assertTrue(alarm.triggerAtTime >= before + 30000 && alarm.triggerAtTime <= System.currentTimeMillis() + 30000);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(RefreshService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void restartActionRelaunchesTheLauncher() {
        final ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        prefs.edit().putBoolean("PROVIDER_SORT_BY_USAGE", true).commit();
        // Changing PROVIDER_SORT_BY_USAGE while settings are open raises a restart prompt.
        // Confirming it finishes the activity and starts AppRestartService.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.get().isFinishing());

        final Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(AppRestartService.class.getName(), restart.getComponent().getClassName());
        // The restart service is then run by hand with that intent. It must launch LaunchActivity
        // with exactly NEW_TASK and CLEAR_TASK as flags.
        Robolectric.buildService(AppRestartService.class, restart).create().get().onHandleIntent(restart);
        final Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, launch.getFlags());
    }

    /**
     * One start of the service: its run on the worker thread, then its end, which arms the alarm.
     */
    private static void run() {
        final ServiceController<RefreshService> service = Robolectric.buildService(RefreshService.class).create();
        service.get().onHandleIntent(new Intent());
        service.destroy();
    }

    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        // Returns the next scheduled alarm without removing it, or null when none is set, which
        // the disable test relies on.
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    private long scheduledSource() {
        // The base time the service recorded for its schedule. It is -1 if none was written, which
        // would make every offset check fail.
        return prefs.getLong("SCHEDULED_REFRESH_SOURCE", -1);
    }

    private static Delivery saveActiveDelivery() {
        final Delivery delivery = new Delivery();
        delivery.set(Delivery.TRACKING_ID, "00340434161094042557");
        // DO_SYNC true is what makes the delivery active, so a run has something to work on.
        delivery.set(Delivery.DO_SYNC, true);
        delivery.setProvider(new DHL());
        Database.INSTANCE.store.save(delivery);
        return delivery;
    }

    private static Delivery reload(final Delivery delivery) {
        return Database.INSTANCE.store.queryFirst(Delivery.class, Delivery.ID.eq(delivery.getId()));
    }
}
