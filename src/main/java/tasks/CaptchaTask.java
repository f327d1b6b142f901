/*
 * Runnable that holds everything a captcha sign-in step needs. When run, it hands all of it to
 * Amazon.Helper.startLogin, with the error text read from the scanned page as the message. Every
 * field is set once in the constructor, so the task can be built in one place and run later.
 */
package tasks;

import android.content.Context;

import de.mirezo.deliveries.data.AmazonAccount;
import de.mirezo.deliveries.providers.Amazon;

import parsing.HtmlScanner;

/**
 * Opens the captcha dialog of an Amazon sign-in page; the page's own error text is its message.
 */
public final class CaptchaTask implements Runnable {

    private final Context context;
    private final AmazonAccount account;
    private final HtmlScanner page;
    private final String formData;
    private final String imageUrl;
    private final String path;
    private final String referer;
    private final boolean usePost;
    private final Runnable listener;

    public CaptchaTask(final Context context, final AmazonAccount account, final HtmlScanner page, final String formData, final String imageUrl, final String path, final String referer, final boolean usePost, final Runnable listener) {
        this.context = context;
        this.account = account;
        this.page = page;
        this.formData = formData;
        this.imageUrl = imageUrl;
        this.path = path;
        this.referer = referer;
        this.usePost = usePost;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The page is read for its error text only when the task runs, not when it is built.
        Amazon.Helper.startLogin(context, account, Amazon.Helper.parseLoginError(page), formData, imageUrl, path, referer, usePost, listener);
    }
}
