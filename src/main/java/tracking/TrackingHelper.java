/*
 * Shows a dialog with a captcha image above a one-line text field and hands the typed text to the
 * listener. show() first calls onStart and then collects the headers for the image. It sets a
 * Referer when one is given and adds the listener's own headers. It copies the session's cookies
 * into the WebView cookie store, so the image is fetched in the same session as the later answer.
 * OK passes the text, with bodyPrefix as its format, to startUpdate. Every dismissal, whether by
 * OK, Cancel or back, ends in onFinish, so each onStart is paired with one onFinish.
 */
package tracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.mirezo.deliveries.db.Delivery;
import de.mirezo.deliveries.ui.DialogWebView;

import java.util.HashMap;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * The captcha dialog of a tracking lookup: shows the captcha image and asks for its text, which
 * goes to the listener's startUpdate.
 */
public class TrackingHelper {

    public interface Listener {
        void onStart();

        /**
         * Called with the text the user entered; format, when given, is a format string for it.
         */
        void startUpdate(Context context, Delivery delivery, int index, String content, String format);

        void onFinish();

        /**
         * Adds headers to the request that loads the captcha image.
         */
        void onRequest(Request.Builder builder);
    }

    private final Activity activity;
    private final String title;
    private final Delivery delivery;
    private final int index;
    private final String imageUrl;
    private final String referer;
    /**
     * Source of the cookies sent with the image request; null means none are copied.
     */
    private final CookieJar session;
    /**
     * Passed unchanged as the format argument of startUpdate.
     */
    private final String bodyPrefix;
    private final Listener listener;

    /**
     * The third and eighth arguments are null at every call and their use is not shown.
     */
    public TrackingHelper(final Activity activity, final String title, final Object unused3, final Delivery delivery, final int index, final String imageUrl,
                          final String referer, final Object unused8, final CookieJar session, final String bodyPrefix, final Listener listener) {
        this.activity = activity;
        this.title = title;
        this.delivery = delivery;
        this.index = index;
        this.imageUrl = imageUrl;
        this.referer = referer;
        this.session = session;
        this.bodyPrefix = bodyPrefix;
        this.listener = listener;
    }

    public void show() {
        listener.onStart();
        // The image is loaded with the cookies of the session, which the answer belongs to, and
        // with the request headers of the listener.
        final Request.Builder request = new Request.Builder().url(imageUrl);
        // Set before the listener's headers, so a Referer added in onRequest replaces this one.
        if (referer != null) request.header("Referer", referer);
        listener.onRequest(request);
        if (session != null) {
            // The cookies go into the process-wide CookieManager for imageUrl, because the WebView
            // reads its cookies from there and not from OkHttp. HttpUrl.get throws
            // IllegalArgumentException if imageUrl is not an http or https URL.
            for (final Cookie cookie : session.loadForRequest(HttpUrl.get(imageUrl))) {
                CookieManager.getInstance().setCookie(imageUrl, cookie.toString());
            }
        }
        // The request is built only to read its headers back and is never executed by OkHttp.
        final Request built = request.build();
        final HashMap<String, String> headers = new HashMap<>();
        for (final String name : built.headers().names()) {
            // header(name) returns the last value, so a header given several times is passed on
            // with one value.
            headers.put(name, built.header(name));
        }
        final DialogWebView image = new DialogWebView(activity);
        // The collected headers travel as the WebView's extra request headers.
        image.loadUrl(imageUrl, headers);

        final EditText answer = new EditText(activity);
        answer.setSingleLine();
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(image);
        layout.addView(answer);

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The text is read when OK is pressed and may be empty. After this call
                        // the button closes the dialog, so onFinish follows startUpdate.
                        listener.startUpdate(activity, delivery, index, answer.getText().toString(), bodyPrefix);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        // Reached for OK, Cancel and back alike, because all of them dismiss the
                        // dialog.
                        listener.onFinish();
                    }
                })
                .show();
    }
}
