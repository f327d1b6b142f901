/*
 * Walks the shared provider list and nulls each provider's cached response body and time.
 */
package de.mirezo.deliveries.helpers;

import de.mirezo.deliveries.data.Provider;

/**
 * Frees what a refresh leaves behind.
 */
public final class RefreshCleanup {

    /**
     * Drops the responses the providers cached during the refresh.
     */
    public static void cleanUp() {
        // Locks the shared list so no other code holding the same lock changes it during the walk.
        synchronized (Provider.providers) {
            for (final Provider provider : Provider.providers) {
                provider.responseBody = null;
                provider.responseTime = null;
            }
        }
    }
}
