/*
 * Encrypts strings with AES-GCM under one 128-bit key. getKey creates that key on first use and
 * stores it Base64-encoded in the app preferences. Every encrypt draws a fresh 12-byte IV and puts
 * it before the cipher text. decrypt splits that same layout apart again, and any failure on
 * either side returns the caller's fallback instead of throwing.
 */
package helpers;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import settings.Prefs;

/**
 * Reversible encryption of stored secrets (passwords, tokens, answers) with an AES key that is
 * generated once and kept in the settings.
 */
public final class SecretUtils {

    private static final String KEY_PREF = "SECRET_KEY";
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * 12 bytes is the IV size GCM uses directly; decrypt relies on the same length to split the
     * data.
     */
    private static final int IV_LENGTH = 12;

    /**
     * The encrypted text (Base64 of IV and cipher text), or fallback when plain is null or cannot
     * be encrypted.
     */
    public static String encrypt(final String plain, final String fallback) {
        if (plain == null) return fallback;
        try {
            final byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(CIPHER);
            // With a 128-bit tag, doFinal appends 16 bytes: "hello" (5 bytes) gives 21, plus the
            // IV 33 bytes, which Base64 writes as 44 characters.
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
            final byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            final byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (final GeneralSecurityException e) {
            return fallback;
        }
    }

    /**
     * The plain text, or fallback when encrypted is null or not a text encrypted by this
     * installation (e.g. a password stored in plain text).
     */
    public static String decrypt(final String encrypted, final String fallback) {
        if (encrypted == null) return fallback;
        try {
            final byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            // Data no longer than the IV cannot hold any cipher text; truncated, altered or
            // unrelated text fails the tag check in doFinal and also ends in fallback.
            if (data.length <= IV_LENGTH) return fallback;
            final Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (final GeneralSecurityException | IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * synchronized, so two first calls cannot each create and store a different key; if the stored
     * key is lost, every earlier text decrypts to the fallback.
     */
    private static synchronized SecretKeySpec getKey() {
        final SharedPreferences preferences = Prefs.getPreferences();
        String key = preferences.getString(KEY_PREF, null);
        if (key == null) {
            final byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            preferences.edit().putString(KEY_PREF, key).apply();
        }
        return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
    }
}
