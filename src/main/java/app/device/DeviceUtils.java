/*
 * Static device helpers: a 14-digit local timestamp, the battery percentage, the font scale,
 * density buckets for image URLs, a ±20% range check and a stored device identifier. getImei
 * returns the id kept in the default shared preferences when one is present. Otherwise it takes
 * the phone's device id on Android 9 and below, or a random UUID on later versions, and saves it
 * so later calls return the same value.
 */
package app.device;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import logging.AppLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtils {

    public static String currentTimestamp() {
        // Uses US locale digits and the device's default time zone, so the result is always 14
        // ASCII digits.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /** The same 14-digit timestamp, under the names the alarm and alert screens call. */
    public static String getDateTime() {
        return currentTimestamp();
    }

    public static String getDate() {
        return currentTimestamp();
    }

    public static String getDeviceId(Context context) {
        // Returns the same value as getImei, with the same side effects when the phone permission
        // is missing.
        return getImei(context);
    }

    public static float getBatteryLevel(Context context) {
        // A null receiver only reads the sticky battery broadcast without registering anything.
        // For level 45 and scale 100 the result is 45.0; when either extra is missing it is 0.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = -1;
        int scale = -1;
        if (batteryIntent != null) {
            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        if (level != -1 && scale != -1) {
            return (float) level / scale * 100.0F;
        }
        return 0;
    }

    public static float fontScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }

    /**
     * Maps exact density factors to bucket names; any factor not listed, such as 3.0 or 2.625,
     * gets xxhdpi.
     */
    public static String densityBucket(float density) {

        if (density == 0.75f) {
            return "mdpi";
        } else if (density == 1.0f) {
            return "mdpi";
        } else if (density == 1.5f) {
            return "hdpi";
        } else if (density == 2.0f) {
            return "xhdpi";
        } else {
            return "xxhdpi";
        }
    }

    /**
     * Checks an inclusive range of the target ±20%: for target 50 the bounds are 40 and 60, so 40
     * and 60 pass and 61 fails.
     */
    public static boolean isWithinTolerance(int actualValue, int targetValue) {

        double tolerance = targetValue * 0.20;

        double lowerBound = targetValue - tolerance;
        double upperBound = targetValue + tolerance;

        return actualValue >= lowerBound && actualValue <= upperBound;

    }

    /**
     * In test mode it returns a fixed value without touching preferences. A stored non-empty id is
     * returned first, so the source of the id is chosen only on the first call that saves one.
     */
    public static String getImei(final Context context) {
        if (RenvaTroApplication.testMode) {
            return "357715081358766";
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String imei = prefs.getString("imei", null);

        if (imei != null && !imei.isEmpty()) {
            return imei;
        }

        String uniqueId = UUID.randomUUID().toString();

        // The device id cannot be read above Android 9, a random id is stored instead
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            saveImei(prefs, uniqueId);
            new AppLogger().log("Se agrega IMEI UUID");
            return uniqueId;
        }

        // Without READ_PHONE_STATE it notifies the application, sends the NAK broadcast, posts a
        // toast to the main thread and returns an empty string. Nothing is stored, so the next
        // call tries again.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            RenvaTroApplication.getInstance().handleMissingPermission();
            context.sendBroadcast(new Intent("com.renvatro.android.Security24.NAK_BROADCAST"));

            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            new AppLogger().log("Sin permiso para leer IMEI");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            context,
                            R.string.permission_denied_sim_android,
                            Toast.LENGTH_LONG
                    ).show();
                }
            });
            return "";
        }

        try {
            String deviceId = ((TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE)).getDeviceId();

            // A device id of fifteen zeros is replaced by the random UUID before it is saved.
            if (deviceId.equals("000000000000000")) {
                deviceId = uniqueId;
            }

            saveImei(prefs, deviceId);
            return deviceId;

        } catch (Exception ex) {
            // Any failure while reading the id, including a null result, stores and returns the
            // random UUID instead.
            new AppLogger().log("Error al obtener imei:" + ex.getMessage());
            saveImei(prefs, uniqueId);
            return uniqueId;
        }
    }

    private static void saveImei(SharedPreferences prefs, String imei) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("imei", imei);
        // apply() writes to disk asynchronously, but the value is in memory at once, so a
        // following getImei sees it.
        editor.apply();
    }

    /**
     * Replaces every "{dpi}" in the URL with the bucket for the application's screen density; for
     * example, density 2.0 turns {dpi} into xhdpi. On a NullPointerException, such as from a null
     * URL, the input is returned unchanged.
     */
    public static String resolveDpiPlaceholder(String url) {
        try {

            return url.replace(
                    "{dpi}",
                    densityBucket(RenvaTroApplication.getInstance()
                            .getResources()
                            .getDisplayMetrics().density
                    )
            );

        } catch (NullPointerException e) {
            return url;
        }
    }
}
