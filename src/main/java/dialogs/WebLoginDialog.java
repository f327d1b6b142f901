/*
 * Builds and shows a dialog with a message, a web view that loads the image URL, and a single-line
 * answer field. Before loading, the cookies the cookie jar holds for that URL are copied into the
 * platform cookie store, so the web view sends them. The listener hears onFinish when the page
 * finishes loading. On OK it gets onInput with the context, a null delivery, index 0, the answer
 * and the stored form data. Cancel gives onCancel, and every dismissal gives onClose.
 */
package dialogs;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.mirezo.deliveries.R;
import de.mirezo.deliveries.data.AmazonAccount;
import de.mirezo.deliveries.data.Provider;
import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.ui.DialogWebView;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Shows a sign-in captcha in a web view, with the account's cookies, and asks for its text; OK hands
 * the answer and the form data of the page to the listener.
 */
public final class WebLoginDialog {

    public interface Listener {
        /**
         * The dialog is gone, whether answered or not.
         */
        void onClose();

        /**
         * The captcha has loaded.
         */
        void onFinish();

        void onCancel();

        void onInput(Context context, Delivery delivery, int index, String answer, String formData);
    }

    private final Context context;
    private final String title;
    private final String message;
    private final String imageUrl;
    private final CookieJar cookieJar;
    /**
     * Handed back unchanged on OK; this class never reads its content.
     */
    private final String formData;
    private final Listener listener;

    public WebLoginDialog(final Context context, final String title, final String message, final Provider provider, final String imageUrl, final AmazonAccount account, final CookieJar cookieJar, final String formData, final Listener listener) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.imageUrl = imageUrl;
        this.cookieJar = cookieJar;
        this.formData = formData;
        this.listener = listener;
    }

    public AlertDialog show() {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView text = new TextView(context);
        text.setText(message);
        layout.addView(text);
        final DialogWebView web = new DialogWebView(context);
        layout.addView(web);
        final EditText answer = new EditText(context);
        answer.setSingleLine();
        answer.setHint(R.string.Response);
        layout.addView(answer);

        // The captcha belongs to the signed-in session, so the page gets the account's cookies.
        final HttpUrl url = HttpUrl.parse(imageUrl);
        // HttpUrl.parse gives null for an unparsable URL; the page then loads without copied
        // cookies.
        if (url != null) {
            for (final Cookie cookie : cookieJar.loadForRequest(url)) {
                // Cookie.toString gives the Set-Cookie form of one cookie, so each cookie is set
                // with its own call.
                CookieManager.getInstance().setCookie(imageUrl, cookie.toString());
            }
        }
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String loaded) {
                // A WebView can report a finished page more than once, for example after a
                // redirect, so onFinish may run repeatedly.
                listener.onFinish();
            }
        });
        // The cookies are set before loadUrl, so the first request already carries them.
        web.loadUrl(imageUrl);

        return new AlertDialog.Builder(context).setTitle(title).setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onInput(context, null, 0, answer.getText().toString(), formData))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onCancel())
                .setOnDismissListener(dialog -> listener.onClose())
                .show();
    }
}
