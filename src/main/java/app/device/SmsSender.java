/*
 * Forwards one message to the application's sender, which takes the text first and the phone
 * second; log 1 becomes true and any other value false.
 */
package app.device;

import android.content.Context;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/** Sends one SMS through the app's SMS sender; log 1 writes it to the app log, as the sender's log flag does. */
public class SmsSender {

    public static void send(Context context, String phone, String text, int log) {
        RenvaTroApplication.getInstance().smsSender.sendSms(text, phone, log == 1);
    }
}
