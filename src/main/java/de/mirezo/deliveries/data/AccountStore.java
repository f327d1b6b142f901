/*
 * Holds the user's external accounts in one lazily created instance that reads them from the
 * settings once, on the first getInstance call. Callers change the in-memory list with add and
 * remove, which mark it dirty, and must call save to write the whole list back as one JSON string;
 * every access locks the instance.
 */
package de.mirezo.deliveries.data;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import crash.CrashReporter;

import de.mirezo.deliveries.db.Delivery;

import settings.Prefs;

/**
 * The user's shop accounts, kept as a JSON array (ExternalAccount.toJson) in the settings.
 */
public final class AccountStore {

    /**
     * The stored value is a JSON array string; when it is missing, "[]" makes the list start
     * empty.
     */
    private static final String PREF = "EXTERNAL_ACCOUNTS";

    private static AccountStore instance;

    private final List<ExternalAccount> accounts = new ArrayList<>();

    /**
     * True while the list has changes that save has not written.
     */
    private boolean dirty;

    public static synchronized AccountStore getInstance() {
        if (instance == null) {
            instance = new AccountStore();
            instance.load();
        }
        return instance;
    }

    /**
     * Reads keys p (host), u (user), e (encrypted password, null if absent) and t (type name) from
     * each entry. A bad entry ends the loop: accounts read before it stay, later ones are lost and
     * the error is only reported, so five entries with the third lacking u give two accounts.
     */
    private void load() {
        try {
            final JSONArray jAccounts = new JSONArray(Prefs.getPreferences().getString(PREF, "[]"));
            for (int i = 0; i < jAccounts.length(); i++) {
                final JSONObject jData = jAccounts.getJSONObject(i);
                final String host = jData.getString("p");
                final String user = jData.getString("u");
                final String password = jData.optString("e", null);
                // Each account type is built from its own fields.
                switch (ExternalAccount.Type.valueOf(jData.getString("t"))) {
                    case AMAZON:
                        accounts.add(new AmazonAccount(host, user, password, jData));
                        break;
                    case EBAY:
                        accounts.add(new EbayAccount(host, user, password, jData));
                        break;
                }
            }
        } catch (final JSONException | IllegalArgumentException e) {
            CrashReporter.getInstance().recordException(e);
        }
    }

    /**
     * The account of the delivery's provider whose user is the delivery's login, or null.
     */
    public ExternalAccount getAccount(final Delivery delivery) {
        return getAccount(delivery.getProviderCode(), delivery.getLoginEmail());
    }

    public synchronized ExternalAccount getAccount(final String providerName, final String accountName) {
        for (final ExternalAccount account : accounts) {
            // The first match in list order wins; StringUtils.equals lets a null name match only a
            // null field.
            if (StringUtils.equals(account.host, providerName) && StringUtils.equals(account.user, accountName)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Adds the account, replacing an equal one; call save to keep it.
     */
    public synchronized AccountStore add(final ExternalAccount account) {
        // Removing first keeps at most one account equal to the new one and moves it to the end of
        // the list.
        accounts.remove(account);
        accounts.add(account);
        dirty = true;
        return this;
    }

    public synchronized AccountStore remove(final ExternalAccount account) {
        accounts.remove(account);
        dirty = true;
        return this;
    }

    public synchronized List<ExternalAccount> list() {
        return new ArrayList<>(accounts);
    }

    public synchronized void save() throws JSONException {
        final JSONArray jAccounts = new JSONArray();
        for (final ExternalAccount account : accounts) {
            jAccounts.put(account.toJson());
        }
        // apply writes in the background; if toJson throws, nothing is written and dirty keeps its
        // value.
        Prefs.getPreferences().edit().putString(PREF, jAccounts.toString()).apply();
        dirty = false;
    }

    public synchronized void setDirty(final boolean dirty) {
        this.dirty = dirty;
    }
}
