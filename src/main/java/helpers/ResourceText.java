/*
 * Static shortcuts: string lookups through the app context from Deliveries.getContext, colours and
 * drawables through a passed context, and an ACTION_VIEW launch for URLs.
 */
package helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import de.mirezo.deliveries.Deliveries;

/**
 * Strings, colours and drawables of the app's resources, and opening links.
 */
public final class ResourceText {

    public static String getString(final int res) {
        return Deliveries.getContext().getString(res);
    }

    public static String getString(final int res, final Object... args) {
        return Deliveries.getContext().getString(res, args);
    }

    public static int getInt(final Context context, final int colorRes, final boolean unused) {
        return context.getColor(colorRes);
    }

    public static Drawable getDrawable(final Context context, final int res, final boolean unused) {
        return context.getDrawable(res);
    }

    public static void open(final Context context, final String url) {
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the viewer; if no
        // app handles the URL, startActivity throws ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
