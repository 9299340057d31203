/*
 * Makes notification builders tied to one channel. The constructor registers the channel on
 * Android 8.0 and later, so every builder it hands out posts on a channel that exists.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.renvatro.android.Security24.R;

/** Builds the app's notifications on its one notification channel (created on first use). */
public class NotificationHelper {
    /**
     * Changing this id makes a new channel, and users' settings for the old one no longer apply.
     */
    public static final String CHANNEL_ID = "security24_channel";
    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
        // Channels exist only from API 26; on older devices the builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Runs on every construction. Registering an id that already exists doesn't reset the
            // importance the user chose, so repeating it is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notifications), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Returns an unbuilt builder, so callers can add an intent or priority and then build and post
     * it themselves.
     */
    public NotificationCompat.Builder createBuilder(String title, String text) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text);
    }
}
