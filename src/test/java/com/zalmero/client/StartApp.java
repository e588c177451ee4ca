/*
 * Runs the app as a single Robolectric test with no assertions. It starts the splash screen, then
 * up to four times waits for the current screen to start another, builds that activity from the
 * started intent and prints it. Looper time is advanced in 100 ms steps with short real sleeps
 * between them. The sleeps let work on other threads, such as network calls, finish while the main
 * looper's timers fire.
 */
package com.zalmero.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the host's part under Robolectric. Launches SplashActivity, lets its clock run,
 * follows each activity the app starts and prints each screen it reaches (name and visible texts),
 * with a PNG of it in target/screens. With -Dstart.cid and -Dstart.password it also logs in.
 * Run as the README says (mvn test -Dtest=StartApp ...), with -Dclient.api.origin set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(screen);
        String cid = System.getProperty("start.cid", "");
        // Four steps allow at most four screens after the splash; the loop also stops early when a
        // screen starts nothing.
        for (int step = 0; step < 4; step++) {
            Intent next = null;
            // Up to 100 rounds of 100 ms looper time plus a 50 ms real sleep, which is about 10 s
            // of app time and 5 s of wall time.
            for (int i = 0; i < 100 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                next = shadowOf(screen).getNextStartedActivity();
                if (next != null && next.getComponent() == null) next = null; // a system screen, e.g. a permission request
            }
            if (next == null) break;
            // Building from the intent keeps its extras; the class must be an Activity subclass or
            // asSubclass throws.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Twenty rounds, about 2 s of looper time, let the new screen load before it is
            // printed.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            print(screen);
            // The click's outcome is picked up by the next step's wait for a started screen.
            if (screen instanceof LoginActivity && !cid.isEmpty()) {
                ((EditText) screen.findViewById(R.id.etCid)).setText(cid);
                ((EditText) screen.findViewById(R.id.etPassword)).setText(System.getProperty("start.password", ""));
                screen.findViewById(R.id.btnLogin).performClick();
            }
        }
    }

    private static void print(Activity a) throws Exception {
        View root = a.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + a.getClass().getSimpleName() + " ==" + texts);
        File dir = new File("target/screens");
        dir.mkdirs();
        // createBitmap rejects a zero width or height, so a view that was never laid out still
        // gets a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is named after the class, so a second visit to the same screen overwrites its
        // image.
        try (FileOutputStream out = new FileOutputStream(new File(dir, a.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View v, StringBuilder out) {
        // A hidden view is skipped along with everything inside it.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            // Falls back to the hint when the text is empty, so empty input fields still print
            // their prompt.
            CharSequence t = ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() : ((TextView) v).getHint();
            if (t != null && t.length() > 0) out.append("\n  ").append(t);
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
