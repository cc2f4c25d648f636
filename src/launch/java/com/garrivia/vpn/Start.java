/*
 * Starts the service server, then runs the nested Launcher test through JUnit. In that test
 * Robolectric opens PrivacyActivity the way the system would, idles the main looper, draws the
 * whole window into a bitmap saved as target/screen.png, and prints every visible, non-empty text
 * on the screen. Any failure traces go to standard error, and the process exits with 0 only when
 * that single test passed.
 */
package com.garrivia.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start: runs the service stand-in, then opens the launcher activity under
 * Robolectric as the system would, saves a screenshot of what it shows to target/screen.png and
 * prints the text on the screen.
 */
public final class Start {
    private Start() {}

    public static void main(String[] args) throws Exception {
        // Started before JUnit runs, so the server is already there when the activity opens inside
        // the test.
        example.service.Server.start();
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launcher {
        @Test public void open() throws Exception {
            Activity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
            // Idling runs whatever the activity posted during setup, so the captured frame shows
            // the settled screen rather than only its first layout.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            // Setup has already measured and laid out the decor view, so its size is the full
            // window; ARGB_8888 keeps alpha for the PNG.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println(activity.getClass().getSimpleName() + " (target/screen.png):");
            print(screen);
        }

        private static void print(View view) {
            // A hidden view ends the walk for its whole subtree. The walk goes depth-first in
            // child order, so the text prints in layout order.
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
