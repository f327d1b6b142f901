/*
 * Runs tracking lookups either as a background task through doInBackground, or on the caller's
 * thread through run. Both paths end by calling the listener's onRefreshFinished. refreshAll
 * streams rows from the listener's query and checks for cancellation before each one. refresh
 * reports every delivery to the listener as loaded or failed.
 */
package de.mirezo.deliveries.tasks;

import android.app.Activity;
import android.content.Context;

import database.Database;

import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.db.DeliveryChild;

import logging.Logger;

import model.ModelValues;

import settings.Prefs;

import sql.Query;

import storage.TrackingNumbers;

import tasks.ParseCallback;

/**
 * Looks up every delivery of the listener's query: the delivery itself (index 0) and each of its
 * child deliveries, then stores the time of the refresh and the error of a failed lookup.
 */
public class RefreshTask extends ParseCallback<Object, Object, Object> {

    public interface Listener {
        Query createRefreshQuery();

        void onRefreshFinished(Context context);

        void onDataLoaded(boolean isRefresh, Object data);

        void onDataError(boolean isRefresh, String errorMessage);
    }

    private final boolean full;
    private final Listener listener;

    public RefreshTask(final Context context, final boolean full, final boolean unused, final Listener listener) {
        // Only an Activity context is handed on as the activity; any other context passes null.
        super(context, context instanceof Activity ? (Activity) context : null);
        this.full = full;
        this.listener = listener;
    }

    /**
     * Refreshes on the calling thread.
     */
    public Object run(final boolean isRefresh, final Object... params) {
        try {
            refreshAll(isRefresh);
        } finally {
            // The finally block makes onRefreshFinished run even when a lookup throws. This
            // matches the background path, where onPostExecute or onCancelled plays that role.
            listener.onRefreshFinished(context);
        }
        return null;
    }

    @Override
    protected Object doInBackground(final Object... params) {
        // In the background path the full flag also serves as isRefresh for the listener
        // callbacks.
        refreshAll(full);
        return null;
    }

    @Override
    protected void onPostExecute(final Object result) {
        listener.onRefreshFinished(context);
    }

    @Override
    protected void onCancelled(final Object result) {
        listener.onRefreshFinished(context);
    }

    private void refreshAll(final boolean isRefresh) {
        try (ModelValues<Delivery> rows = Database.INSTANCE.store.query(Delivery.class, listener.createRefreshQuery())) {
            // Cancellation is checked between deliveries, not inside one, and try-with-resources
            // closes the rows either way.
            while (!isCancelled() && rows.moveToNext()) {
                refresh(new Delivery(rows), isRefresh);
            }
        }
        // This tests the field, not the isRefresh argument, so run(true) on a task built with full
        // false stores no timestamp.
        if (full) {
            // Read by RefreshService to decide when the next full refresh is due.
            Prefs.getPreferences().edit().putLong("LAST_FULL_REFRESH", System.currentTimeMillis()).apply();
        }
    }

    private void refresh(final Delivery delivery, final boolean isRefresh) {
        String error = lookup(delivery, 0);
        try (ModelValues<DeliveryChild> children = Database.INSTANCE.store.query(DeliveryChild.class,
                new Query().where(DeliveryChild.DELIVERY.eq(delivery.getId())))) {
            while (children.moveToNext()) {
                final String childError = lookup(delivery, new DeliveryChild(children).getIndex());
                // Keeps the first failure. Example: the parent succeeds, child 1 fails with A and
                // child 2 with B, so the error stays A.
                if (error == null) error = childError;
            }
        }
        // Each lookup clears the stored error first, so the first failure is written back here.
        if (error != null) delivery.set(Delivery.ERROR, error);
        TrackingNumbers.refresh(delivery);
        if (error == null) listener.onDataLoaded(isRefresh, delivery);
        else listener.onDataError(isRefresh, error);
    }

    /**
     * Returns null when the lookup succeeded or was not allowed; else the error text: the one
     * fetchTracking stored (a redirect URL), or the provider's web page for the delivery.
     */
    private String lookup(final Delivery delivery, final int index) {
        final Provider provider = TrackingNumbers.getProvider(delivery, index);
        // A missing provider, or one that refuses the lookup, counts as success, so that delivery
        // is reported through onDataLoaded.
        if (provider == null || !provider.isLookupAllowed(delivery, index)) return null;
        try {
            if (provider.fetchTracking(delivery, index, null, false, this)) return null;
        } catch (final RuntimeException e) {
            // A RuntimeException is logged under the provider's name and treated as a failure,
            // which falls through to the return below.
            Logger.get(context).error(provider.getName(), "RefreshTask", e);
        }
        return delivery.getError() != null ? delivery.getError() : provider.getUrlDefault(delivery, index);
    }
}
