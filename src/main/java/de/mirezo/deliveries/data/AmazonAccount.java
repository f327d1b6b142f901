/*
 * Amazon account that keeps its page language and encrypted security answer in its stored JSON
 * under l and a, restored in the constructor and written by addToJson. The provider object and the
 * cookie jar are created on first use and then kept; the language falls back to the provider's own
 * code until one is taken from a language tag or from the shop's cookies. Order import returns
 * nothing.
 */
package de.mirezo.deliveries.data;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.providers.Amazon;

import helpers.ParseIssue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import logging.Logger;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tc.CookieStorage;

/**
 * An Amazon shop account: host is the name of the storefront provider, user the e-mail address,
 * password the encrypted password. It keeps its own cookies and the language of the shop's pages.
 */
public final class AmazonAccount extends ExternalAccount {

    /**
     * Language of the shop's pages as last seen, e.g. "de"; null until known.
     */
    public String language;

    /**
     * Encrypted answer of the security question, kept when the user asked to remember it.
     */
    public String encryptedAnswer;

    /**
     * Created once by getCookieJar; the storage name includes identifier(), so accounts do not
     * share cookies.
     */
    private PersistentCookieJar cookieJar;

    /**
     * data is the stored JSON of the account, or null for a new one.
     */
    public AmazonAccount(final String host, final String user, final String encryptedPassword, final JSONObject data) {
        super(host, user, encryptedPassword);
        if (data != null) {
            language = data.optString("l", null);
            encryptedAnswer = data.optString("a", null);
        }
    }

    @Override
    public Type getType() {
        return Type.AMAZON;
    }

    @Override
    public int getFlags() {
        return 0;
    }

    /**
     * Orders are not imported.
     */
    @Override
    public List<Delivery> getRemoteDeliveries(final OkHttpClient httpClient, final int page, final int pageLimit, final Runnable removeCallback) {
        return new ArrayList<>();
    }

    /**
     * Caches the provider found by the host name in session; host must name a provider of class
     * Amazon or the cast throws.
     */
    public Amazon getProvider() {
        if (session == null) {
            session = Provider.forName(host);
        }
        return (Amazon) session;
    }

    /**
     * The account's cookies, kept in the settings file of the account.
     */
    public synchronized PersistentCookieJar getCookieJar() {
        if (cookieJar == null) {
            cookieJar = new PersistentCookieJar(new SetCookieCache(), new CookieStorage(Deliveries.getContext(), "cookies_" + identifier(), false));
        }
        return cookieJar;
    }

    /**
     * The language of the pages, or the shop's own language while none is known.
     */
    public String getLanguage() {
        return StringUtils.isEmpty(language) ? getProvider().getLanguageCode() : language;
    }

    public Locale getLocale() {
        // The country is the part of the provider's locale after the first underscore: provider
        // locale de_DE with language en gives en_DE, and a locale without an underscore gives an
        // empty country.
        return new Locale(getLanguage(), StringUtils.substringAfter(getProvider().getLocale(), "_"));
    }

    /**
     * Takes the language part of a language tag such as "de-DE" or "en_GB".
     */
    public void setLanguage(final String languageTag) {
        // The StringUtils calls pass null through, so a null tag clears the language and
        // getLanguage falls back; " en-GB " is trimmed, cut at the hyphen and gives en.
        language = StringUtils.lowerCase(StringUtils.substringBefore(StringUtils.substringBefore(StringUtils.trim(languageTag), "-"), "_"));
    }

    /**
     * The shop keeps the page language in its "lc-" cookies, e.g. "lc-acbde=de_DE".
     */
    public void setLanguageFromCookies(final String cookieHeader) {
        if (StringUtils.contains(cookieHeader, "lc-")) {
            // Only the first lc- occurrence counts: "a=1; lc-main=de_DE; b=2" yields de_DE, of
            // which setLanguage keeps de.
            setLanguage(StringUtils.substringBefore(StringUtils.substringAfter(StringUtils.substringAfter(cookieHeader, "lc-"), "="), ";"));
        }
    }

    /**
     * Logs a page text that could not be parsed, with the shop it came from.
     */
    public void addError(final ParseIssue issue, final String text) {
        Logger.get(Deliveries.getContext()).error(host + " " + issue.name() + ": " + text);
    }

    @Override
    public void addToJson(final JSONObject jData) throws JSONException {
        // org.json removes a key put with null, so unknown fields are left out and the constructor
        // reads them back as null.
        jData.put("l", language);
        jData.put("a", encryptedAnswer);
    }
}
