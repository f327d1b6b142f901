/*
 * Runnable that asks for a one-time code by calling Amazon.Helper.startTwoFactor with an action
 * and a code parameter prefix. The public constructor fixes "signin" and "&otpCode=". The
 * protected one lets subclasses such as TempVerificationTask choose both. Every field is final and
 * set before run.
 */
package tasks;

import android.content.Context;

import de.mirezo.deliveries.data.AmazonAccount;
import de.mirezo.deliveries.providers.Amazon;

/**
 * Asks for the code of Amazon's two-step verification; the sign-in form ("auth-mfa-form") sends it
 * as "otpCode" to ap/signin.
 */
public class TwoFactorTask implements Runnable {

    private final Context context;
    private final AmazonAccount account;
    /**
     * The path below ap/, for example "signin" for ap/signin.
     */
    private final String action;
    /**
     * Holds the full prefix with its leading "&" and trailing "=", for example "&otpCode=".
     */
    private final String codeParameter;
    private final String formData;
    private final String referer;
    private final String message;
    private final Runnable listener;

    public TwoFactorTask(final Context context, final AmazonAccount account, final String formData, final String referer, final String message, final Runnable listener) {
        this(context, account, "signin", "&otpCode=", formData, referer, message, listener);
    }

    /**
     * A verification whose form sends the code as codeParameter to ap/action.
     */
    protected TwoFactorTask(final Context context, final AmazonAccount account, final String action, final String codeParameter, final String formData, final String referer,
                            final String message, final Runnable listener) {
        this.context = context;
        this.account = account;
        this.action = action;
        this.codeParameter = codeParameter;
        this.formData = formData;
        this.referer = referer;
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void run() {
        // run changes no state, so each call passes the same values again.
        Amazon.Helper.startTwoFactor(context, account, action, codeParameter, formData, referer, message, listener);
    }
}
