/*
 * Reuses TwoFactorTask's flow for the temporary verification form, changing only the action and
 * the code parameter.
 */
package tasks;

import android.content.Context;

import de.mirezo.deliveries.data.AmazonAccount;

/**
 * Asks for the code Amazon sent for a temporary verification; the verification form sends it as
 * "code" to ap/cvf/verify.
 */
public final class TempVerificationTask extends TwoFactorTask {

    public TempVerificationTask(final Context context, final AmazonAccount account, final String formData, final String referer, final String message, final Runnable listener) {
        // "cvf/verify" and "&code=" take the place of the "signin" and "&otpCode=" that the public
        // TwoFactorTask constructor uses.
        super(context, account, "cvf/verify", "&code=", formData, referer, message, listener);
    }
}
