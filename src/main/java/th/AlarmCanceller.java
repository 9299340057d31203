/*
 * Cancels the on-my-way timer by broadcasting a CANCEL_TIMER event with the service's action name.
 */
package th;

import android.content.Intent;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/** Cancels the on-my-way timer: an alarm started or stopped by hand replaces the one it would fire. */
public class AlarmCanceller {

    /**
     * The type is ignored, so every alarm type cancels the same timer.
     */
    public static void cancel(String type) {
        cancel();
    }

    public static void cancel() {
        Intent intent = new Intent("com.renvatro.android.Security24.service.impl.OnMyWayService");
        intent.putExtra("EVENT", "CANCEL_TIMER");
        RenvaTroApplication.getInstance().sendBroadcast(intent);
    }
}
