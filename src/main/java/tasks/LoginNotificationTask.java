/*
 * Turns an Amazon.Helper.LoginException into the matching user step. Captcha types go to
 * startLogin, each with a fixed path and a fixed POST choice. Security question, two-step and
 * temporary verification build and run their own task at once, and every other type shows an
 * alert. The listener is passed unchanged to each step.
 */
package tasks;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import de.mirezo.deliveries.data.AmazonAccount;
import de.mirezo.deliveries.providers.Amazon;

/**
 * Opens the dialog for the sign-in step an Amazon LoginException asks for; a failed sign-in is
 * shown as an error.
 */
public final class LoginNotificationTask implements Runnable {

    private final Activity activity;
    private final AmazonAccount account;
    private final Amazon.Helper.LoginException exception;
    private final Runnable listener;

    public LoginNotificationTask(final Activity activity, final AmazonAccount account, final Amazon.Helper.LoginException exception, final Runnable listener) {
        this.activity = activity;
        this.account = account;
        this.exception = exception;
        this.listener = listener;
    }

    @Override
    public void run() {
        final Amazon.Helper.LoginException e = exception;
        // The form data is in param1, the captcha image or the question in param2.
        switch (e.getType()) {
            case CAPTCHA_DEFAULT:
                // A captcha on the sign-in form is sent by POST to ap/signin.
                Amazon.Helper.startLogin(activity, account, e.getMessage(), e.getParam1(), e.getParam2(), "ap/signin", e.getLastReferer(), true, listener);
                break;
            case CAPTCHA_BOT:
                // The bot check is the only captcha sent without POST, and it goes to
                // errors/validateCaptcha.
                Amazon.Helper.startLogin(activity, account, e.getMessage(), e.getParam1(), e.getParam2(), "errors/validateCaptcha", e.getLastReferer(), false, listener);
                break;
            case CAPTCHA_TWOFA:
                // A captcha in the verification flow goes to ap/cvf/verify, the same path
                // TempVerificationTask uses.
                Amazon.Helper.startLogin(activity, account, e.getMessage(), e.getParam1(), e.getParam2(), "ap/cvf/verify", e.getLastReferer(), true, listener);
                break;
            case SECURITY:
                // The nested tasks run at once on the calling thread instead of being posted.
                new DcqSubmitTask(activity, account, e.getParam1(), e.getLastReferer(), e.getParam2(), listener).run();
                break;
            case TWOFA:
                new TwoFactorTask(activity, account, e.getParam1(), e.getLastReferer(), e.getMessage(), listener).run();
                break;
            case TEMPTWOFA:
                new TempVerificationTask(activity, account, e.getParam1(), e.getLastReferer(), e.getMessage(), listener).run();
                break;
            // No dialog is shown for this type, and the exception goes no further.
            case CONCURRENT_USER_INPUT:
                break;
            default:
                // The title is the provider name followed by the user in brackets; for name N and
                // user U it reads "N (U)". The OK button has no listener, so it only closes the
                // dialog.
                new AlertDialog.Builder(activity).setTitle(account.getProvider().getName() + " (" + account.user + ")")
                        .setMessage(e.getMessage()).setPositiveButton(android.R.string.ok, null).show();
                break;
        }
    }
}
