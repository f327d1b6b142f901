/*
 * Runs once per process start, before any activity. It stores the application context in a static
 * field, opens the database, and on Android O and later registers the notification channel.
 */
package de.mirezo.deliveries;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import database.Database;

/**
 * The application: keeps the app context for the static helpers and opens the database.
 */
public class Deliveries extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both getContext and getAppContext return this value; they return null until onCreate has
        // run.
        context = getApplicationContext();
        Database.INSTANCE.open(this);
        // The channel of the notification that asks to sign in to a shop again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O on, hence the SDK check.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("channel_service", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
