/*
 * Runs a step with Build.VERSION.SDK_INT overwritten by reflection to the given level. The real
 * value is restored in finally even if the step throws, and nested calls unwind in reverse order.
 */
package testsupport;

import android.os.Build;

import org.robolectric.util.ReflectionHelpers;

/** A step run as on an older Android: Build.VERSION.SDK_INT reports the given level while it runs (only SDK 35 runs here). */
public final class ApiLevel {

    private ApiLevel() {
    }

    public static void during(int level, Runnable step) {
        int real = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
        try {
            step.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
        }
    }
}
