/*
 * Checks the static device helpers that many screens use: the device id, battery level, timestamp
 * format, density buckets, the "{dpi}" path placeholder and the twenty-percent tolerance check.
 * RenvaTroApplication.testMode is a static flag shared by every test in the process, so tearDown
 * always clears it.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.ApiLevel;

/** The device helpers that many screens call. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        RenvaTroApplication.testMode = false;
    }

    @Test
    public void imeiIsARandomIdKeptForLaterCalls() {
        String first = DeviceUtils.getImei(context);
        // 36 characters is the length of a UUID in its text form. The same value must come back
        // from getDeviceId, so the id is kept rather than made anew on each call.
        assertEquals(36, first.length());
        assertEquals(first, DeviceUtils.getDeviceId(context));

        RenvaTroApplication.testMode = true;
        // With testMode set, getImei returns a fixed value instead of the stored random id.
        assertEquals("357715081358766", DeviceUtils.getImei(context));
    }

    @Test
    public void withoutPhonePermissionBeforeAndroid10TheImeiIsEmptyAndNakIsBroadcast() {
        RenvaTroApplication.testMode = false;
        // API 28 is below Android 10 and the phone permission isn't granted, so getImei is
        // expected to return an empty string and to send the NAK broadcast.
        ApiLevel.during(28, () -> assertEquals("", DeviceUtils.getImei(context)));
        assertTrue(shadowOf((Application) context).getBroadcastIntents().stream()
                .anyMatch(i -> "com.renvatro.android.Security24.NAK_BROADCAST".equals(i.getAction())));
        // The denial toast is posted to the main looper, so the looper is idled before the toast
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.permission_denied_sim_android), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batteryLevelComesFromTheStickyBroadcast() {
        // There is no sticky battery broadcast yet, so the level is 0.
        assertEquals(0f, DeviceUtils.getBatteryLevel(context), 0f);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // The level is EXTRA_LEVEL divided by EXTRA_SCALE, as a percent: 45 / 50 = 0.9, which
        // gives 90.
        assertEquals(90f, DeviceUtils.getBatteryLevel(context), 0.01f);
    }

    @Test
    public void timestampHasFourteenDigits() {
        assertTrue(DeviceUtils.currentTimestamp().matches("\\d{14}"));
    }

    @Test
    public void densityBucketsAndDpiPlaceholder() {
        assertEquals("mdpi", DeviceUtils.densityBucket(0.75f));
        assertEquals("hdpi", DeviceUtils.densityBucket(1.5f));
        assertEquals("xhdpi", DeviceUtils.densityBucket(2.0f));
        // 1.3 is none of 0.75, 1.5 or 2.0, and it is expected to fall through to "xxhdpi".
        assertEquals("xxhdpi", DeviceUtils.densityBucket(1.3f));
        // Robolectric's default screen is mdpi
        assertEquals("icons/mdpi/a.png", DeviceUtils.resolveDpiPlaceholder("icons/{dpi}/a.png"));
        assertEquals(null, DeviceUtils.resolveDpiPlaceholder(null));
    }

    @Test
    public void toleranceIsTwentyPercentInclusive() {
        // 80 and 120 lie exactly 20% below and above 100 and still pass, so both bounds count as
        // within tolerance. 121 falls outside them.
        assertTrue(DeviceUtils.isWithinTolerance(80, 100));
        assertTrue(DeviceUtils.isWithinTolerance(120, 100));
        assertFalse(DeviceUtils.isWithinTolerance(121, 100));
        // A negative value with a negative reference is rejected, and a zero reference doesn't
        // accept 1.
        assertFalse(DeviceUtils.isWithinTolerance(-1, -5));
        assertNotEquals(DeviceUtils.isWithinTolerance(1, 0), true);
    }
}
