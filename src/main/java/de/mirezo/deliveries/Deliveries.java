package de.mirezo.deliveries;

import android.app.Application;
import android.content.Context;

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
        context = getApplicationContext();
        Database.INSTANCE.open(this);
    }
}
