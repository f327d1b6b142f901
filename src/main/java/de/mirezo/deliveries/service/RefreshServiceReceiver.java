/*
 * Books a one-shot boot alarm with the same PendingIntent identity RefreshService uses, so its
 * later cancel and reschedule calls act on this alarm.
 */
package de.mirezo.deliveries.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the refresh service shortly after the device has booted;
 * any other broadcast starts the refresh service directly.
 */
public class RefreshServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Discards any matching PendingIntent and creates a new one.
            final int pendingIntentFlags = PendingIntent.FLAG_CANCEL_CURRENT;

            final Intent refreshService = new Intent(context, RefreshService.class);
            final PendingIntent pendingRefreshIntent = PendingIntent.getService(context, 12, refreshService, pendingIntentFlags);

            // Set an alarm in 30 seconds
            final long delay = System.currentTimeMillis() + 30 * 1000;
            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, delay, pendingRefreshIntent);
        } else {
            // startRefresh starts asynchronously, so only an already running service blocks this
            // start.
            RefreshService.startRefresh(context, new Intent(context, RefreshService.class));
        }
    }
}
