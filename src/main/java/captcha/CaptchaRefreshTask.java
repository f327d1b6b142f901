/*
 * Lets the user get past a carrier captcha inside the app and then retries the lookup. run shows
 * the provider's page for the delivery index in a dialog. OK first copies the web view's cookies
 * for every spec into the OkHttp jar and then starts an UpdateTask for the same delivery and
 * index; Cancel changes nothing.
 */
package captcha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.network.HttpDefaults;
import de.mirezo.deliveries.ui.DialogWebView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.apache.commons.lang3.StringUtils;

import tasks.ParseCallback;
import tasks.UpdateTask;

/**
 * Shows the carrier page that stopped at a captcha in a web view; runs on the UI thread of the
 * task's activity. After the user solved the check there, the web view's cookies of the given
 * scopes go into the session jar and the delivery index is fetched again.
 */
public class CaptchaRefreshTask implements Runnable {

    private final Provider provider;
    private final ParseCallback<?, ?, ?> callback;
    private final Delivery delivery;
    private final int index;
    /**
     * Each spec names the URL whose web view cookies are read and the domain and path they are
     * stored under.
     */
    private final List<HttpDefaults.CookieSpec> cookies;
    private final CookieJar session;

    public CaptchaRefreshTask(final Provider provider, final ParseCallback<?, ?, ?> callback, final Delivery delivery, final int index,
                              final List<HttpDefaults.CookieSpec> cookies, final CookieJar session) {
        this.provider = provider;
        this.callback = callback;
        this.delivery = delivery;
        this.index = index;
        this.cookies = cookies;
        this.session = session;
    }

    @Override
    public void run() {
        // The callback's activity hosts both the dialog and the web view.
        final Activity activity = callback.activity;
        final DialogWebView page = new DialogWebView(activity);
        // Redirects after the check stay in the view.
        page.setWebViewClient(new WebViewClient());
        page.loadUrl(provider.getUrl(delivery, index, null));
        new AlertDialog.Builder(activity)
                .setTitle(provider.getDisplayName())
                .setView(page)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Copying first means the jar already holds the cookies when the
                        // UpdateTask begins.
                        copyCookies();
                        // THREAD_POOL_EXECUTOR keeps the update from queueing behind other
                        // AsyncTasks on the default serial executor.
                        new UpdateTask(activity, activity, index, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, delivery);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The web view does not tell when its cookies expire; they are kept until the next captcha
     * clears the jar, so the lookups with a new session of the provider find them.
     */
    private void copyCookies() {
        for (final HttpDefaults.CookieSpec spec : cookies) {
            // The result is one header such as "a=1; b=2", or null when the view holds no cookie
            // for that URL; a null skips that spec.
            final String header = CookieManager.getInstance().getCookie(spec.url);
            if (header == null) continue;
            final List<Cookie> copied = new ArrayList<>();
            // Each pair splits at its first "=". A pair with no "=" gets an empty value, and trim
            // removes the space after each ";".
            for (final String pair : header.split(";")) {
                copied.add(new Cookie.Builder()
                        .name(StringUtils.substringBefore(pair, "=").trim())
                        .value(StringUtils.substringAfter(pair, "=").trim())
                        .domain(StringUtils.removeStart(spec.domain, "."))
                        .path(spec.path)
                        .expiresAt(Long.MAX_VALUE)
                        .build());
            }
            session.saveFromResponse(HttpUrl.get(spec.url), copied);
        }
    }
}
