/*
 * eBay account whose password field holds the encrypted token and whose relogin flag is stored
 * under key r; changing the flag saves the whole account store at once.
 */
package de.mirezo.deliveries.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import crash.CrashReporter;

import de.mirezo.deliveries.db.Delivery;

import helpers.SecretUtils;

import okhttp3.OkHttpClient;

/**
 * An eBay account: host is the provider name, user the eBay user name, password the encrypted
 * API token.
 */
public final class EbayAccount extends ExternalAccount {

    /**
     * Set when eBay rejected the token; kept with the account until a new token is stored.
     */
    private boolean reloginRequired;

    /**
     * data is the stored JSON of the account, or null for a new one.
     */
    public EbayAccount(final String host, final String user, final String encryptedToken, final JSONObject data) {
        super(host, user, encryptedToken);
        // A missing key, or a new account without data, leaves the flag false.
        reloginRequired = data != null && data.optBoolean("r");
    }

    @Override
    public Type getType() {
        return Type.EBAY;
    }

    @Override
    public int getFlags() {
        return 0;
    }

    /**
     * Orders are not imported from eBay.
     */
    @Override
    public List<Delivery> getRemoteDeliveries(final OkHttpClient httpClient, final int page, final int pageLimit, final Runnable removeCallback) {
        return new ArrayList<>();
    }

    /**
     * The decrypted token, or fallback when none is stored.
     */
    public String getToken(final String fallback) {
        return SecretUtils.decrypt(password, fallback);
    }

    public boolean isReloginRequired() {
        return reloginRequired;
    }

    /**
     * Sets the flag and saves the account store.
     */
    public void setReloginRequired(final boolean reloginRequired) {
        this.reloginRequired = reloginRequired;
        try {
            // Saves every account in the store, so other pending changes are written as well.
            AccountStore.getInstance().save();
        } catch (final JSONException e) {
            CrashReporter.getInstance().recordException(e);
            // After a failed save the store is marked dirty so the change still counts as unsaved;
            // the flag keeps its new value in memory.
            AccountStore.getInstance().setDirty(true);
        }
    }

    @Override
    public void addToJson(final JSONObject jData) throws JSONException {
        // Always written, as true or false, so a saved account never loses the key.
        jData.put("r", reloginRequired);
    }
}
