/*
 * Checks and requests runtime and special permissions. API-level guards make older Android
 * versions report them as granted or skip the request. Special permissions such as battery
 * optimisation and exact alarms open system settings screens, while runtime ones go through the
 * permission dialog.
 */
package app.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** Runtime permission checks and the system screens that grant the special ones. */
public class PermissionHelper {

    public static boolean isBatteryOptimized(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not optimised, so callers will not prompt.
        return power != null && !power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean hasExactAlarmPermission(Context context) {
        // Before Android 12, exact alarms need no grant, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarms != null && alarms.canScheduleExactAlarms();
    }

    public static void requestIgnoreBatteryOptimizations(Activity activity) {
        // The package: URI opens the prompt for this app directly; no result comes back, so
        // callers must check isBatteryOptimized again.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    public static void requestExactAlarmPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName())));
        }
    }

    /** Asks for the notification permission (API 33+), through the launcher when one is given. */
    public static void requestNotificationPermission(Activity activity, ActivityResultLauncher<String> launcher) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (launcher != null) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            // Without a launcher, the answer arrives in the activity's onRequestPermissionsResult
            // with request code 3.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3);
        }
    }

    public static int checkNotificationPermission(Context context) {
        // Below API 33 notifications need no runtime permission, so the result is always GRANTED.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? PackageManager.PERMISSION_GRANTED
                : ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Code 2 = Bluetooth scanning. Missing permissions are requested with the code, so the result arrives. */
    public static boolean hasPermission(Activity activity, int code) {
        // From Android 12, Bluetooth scanning needs the scan and connect permissions; earlier
        // versions and every other code check fine location instead.
        String[] permissions = code == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // One missing permission is enough to request the whole set; false means the
                // answer comes later through the result callback under this code.
                ActivityCompat.requestPermissions(activity, permissions, code);
                return false;
            }
        }
        // Reached only when every permission is already granted.
        return true;
    }
}
