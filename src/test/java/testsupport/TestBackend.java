package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Starts the backend stand-in for a test and points the app's server settings at it. */
public final class TestBackend {

    private TestBackend() {
    }

    public static BackendServer start() {
        try {
            BackendServer server = new BackendServer().start();
            // FileProvider keeps its roots for the process; each test has its own files directory
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
            RenvaTroApplication.getServerSettings().setServerUrl("http://127.0.0.1");
            RenvaTroApplication.getServerSettings().setServerPort(String.valueOf(server.getPort()));
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (where replies are delivered) until the condition holds; fails after 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 20 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Like idleUntil, but the main looper's clock moves on too (Picasso, Glide and blinking views post their work late). */
    public static void idleUntilTimed(BooleanSupplier condition) {
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }
}
