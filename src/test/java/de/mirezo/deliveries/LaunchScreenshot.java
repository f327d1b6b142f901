/*
 * Launches the manifest's launcher activity at a fixed 360x640 dp xhdpi screen and renders it with
 * native graphics. It prints the non-empty text of every view visible on screen, depth first, then
 * draws the decor view into an ARGB bitmap and saves it as a PNG.
 */
package de.mirezo.deliveries;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as its launcher does and shows its first screen: prints the texts on it and
 * writes a picture of it to target/launch.png. Run: mvn -q -B test -Dtest=LaunchScreenshot
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreenshot {

    @Test
    public void launch() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Resolved through the package manager, so the test always starts whichever activity the
        // manifest names as launcher.
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        // Idles the main looper so that work posted during setup has run before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        final View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/launch.png")) {
            // PNG is lossless, so the quality 100 has no effect. The target directory must exist
            // before the file is opened.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launch.png");
    }

    private static void printTexts(final View view) {
        // Only what is on the screen: the pager's second page lies beside it.
        if (!view.getGlobalVisibleRect(new Rect())) return;
        // Views with empty text are skipped; a ViewGroup is searched whether or not it shows
        // anything itself.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
