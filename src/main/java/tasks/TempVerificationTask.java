package tasks;

import android.content.Context;

import de.mirezo.deliveries.data.AmazonAccount;
import de.mirezo.deliveries.providers.Amazon;

/**
 * Asks for the code Amazon sent for a temporary verification; the verification form sends it as
 * "code" to ap/cvf/verify.
 */
public final class TempVerificationTask implements Runnable {

    private final Context context;
    private final AmazonAccount account;
    private final String formData;
    private final String referer;
    private final String message;
    private final Runnable listener;

    public TempVerificationTask(final Context context, final AmazonAccount account, final String formData, final String referer, final String message, final Runnable listener) {
        this.context = context;
        this.account = account;
        this.formData = formData;
        this.referer = referer;
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void run() {
        Amazon.Helper.startTwoFactor(context, account, "cvf/verify", "&code=", formData, referer, message, listener);
    }
}
