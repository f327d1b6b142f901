/*
 * Runnable that keeps the form data, referer and question of a security-question sign-in step.
 * When run, it passes them with the account and listener to Amazon.Helper.startSecurityQuestion.
 * LoginNotificationTask builds and runs it directly for the SECURITY case.
 */
package tasks;

import android.content.Context;

import de.mirezo.deliveries.data.AmazonAccount;
import de.mirezo.deliveries.providers.Amazon;

/**
 * Asks the security question of an Amazon sign-in page.
 */
public final class DcqSubmitTask implements Runnable {

    private final Context context;
    private final AmazonAccount account;
    private final String formData;
    private final String referer;
    private final String question;
    private final Runnable listener;

    public DcqSubmitTask(final Context context, final AmazonAccount account, final String formData, final String referer, final String question, final Runnable listener) {
        this.context = context;
        this.account = account;
        this.formData = formData;
        this.referer = referer;
        this.question = question;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Nothing changes when it runs, so running it again passes the same values again.
        Amazon.Helper.startSecurityQuestion(context, account, formData, referer, question, listener);
    }
}
