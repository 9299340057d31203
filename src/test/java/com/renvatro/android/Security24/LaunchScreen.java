/*
 * Launches the app from its launcher intent under Robolectric and follows each screen it starts,
 * up to five hops, then reports where it lands. The backend is started first; with the enrolled
 * system property set, a user is enrolled and the current licence is marked accepted before the
 * splash screen is built. The loop replays each started intent as a new activity and stops when no
 * screen is started or a class can't be loaded. After letting pending work settle, it prints the
 * visible texts of the final screen and renders the decor view into a PNG under
 * target/screenshots.
 */
package com.renvatro.android.Security24;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;
import testsupport.Enrolment;
import testsupport.TestBackend;

/**
 * Starts the app as Android would: the backend stand-in, then the launcher (MAIN/LAUNCHER), following
 * the screens it opens. Prints the screen reached and its texts, writes target/screenshots/<Screen>.png.
 *   mvn -q test -Dtest=LaunchScreen               (a fresh install: ends on enrolment)
 *   mvn -q test -Dtest=LaunchScreen -Denrolled    (the stand-in's seeded user enrolled, licence accepted: ends on Home)
 * Not matched by surefire's default includes, so a plain `mvn test` never runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        // The server must be running before any screen is built, since the splash screen and
        // enrolment both reach it; it is stopped at the end of the test.
        BackendServer server = TestBackend.start();
        if (System.getProperty("enrolled") != null) {
            // Enrolment happens before the splash screen exists, so the launch sees an already
            // enrolled device instead of starting the enrolment flow.
            Enrolment.enrol(false);
            // Storing the licence read from the preferences as accepted means the launch has no
            // licence screen left to show.
            state.AppState.setAcceptedLicense(com.renvatro.android.smartpanicsNG.application.RenvaTroApplication.prefs().getLicense());
        }
        Activity screen = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The cap of five hops keeps a loop of screens starting each other from running forever.
        for (int hops = 0; hops < 5; hops++) {
            // Draining the main looper first lets the current screen run the posted work that
            // decides which screen it starts next.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // A null intent or one without a component means the current screen started nothing
            // this app can build, so the current screen is the result.
            if (next == null || next.getComponent() == null) {
                break;
            }
            System.out.println("START " + screen.getClass().getSimpleName() + " -> " + next.getComponent().getClassName());
            Class<? extends Activity> type;
            try {
                // asSubclass throws ClassCastException if the named class is not an Activity,
                // which fails the test rather than ending the walk.
                type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("NOT IN THE BUILD YET " + next.getComponent().getClassName());
                break;
            }
            // The started intent is passed on so the next screen receives the same extras Android
            // would deliver.
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        // Lets pending work settle before the screen is read: the helper gets a condition that is
        // already true, half a second of real time is given to other threads, and the main looper
        // is drained again so their posted results reach the views.
        TestBackend.idleUntil(() -> true);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        View root = screen.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        // The bitmap takes the decor view's laid-out size, set by the qualifiers above: 411dp at
        // xhdpi density 2 gives 822 pixels wide, and 800dp gives 1600 pixels high.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File out = new File("target/screenshots/" + screen.getClass().getSimpleName() + ".png");
        // mkdirs creates target/screenshots when absent and does nothing when it exists; each run
        // overwrites the PNG named after the screen.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("SCREEN " + screen.getClass().getName());
        System.out.print(texts);
        System.out.println("PNG " + out);
        server.stop();
    }

    /**
     * Walks the view tree depth first in child order, appending one indented line per TextView
     * that has text. Buttons and edit fields are TextViews too, so their labels are included. A
     * view that is not shown ends the walk for its whole subtree, since isShown is false when the
     * view or any ancestor is not visible.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  TEXT ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
