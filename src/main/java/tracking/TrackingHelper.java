package tracking;

import android.content.Context;

import de.mirezo.deliveries.db.Delivery;

import okhttp3.Request;

/**
 * The captcha dialog of a tracking lookup.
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
}
