/*
 * Holds only a constructor, which passes the worker thread name on to IntentService.
 */
package de.mirezo.deliveries.service;

import android.app.IntentService;

/**
 * Base of the app's services that handle their intents one by one on a worker thread.
 */
public abstract class BaseIntentService extends IntentService {

    public BaseIntentService(final String name) {
        super(name);
    }
}
