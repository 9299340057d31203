// Stand-in for the Firebase push service (not to be had here): a plain service that is handed a push payload and routes it.
package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.FragmentManager;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.AppLifecycleTracker;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import notifications.NotificationHelper;

/**
 * Push messages: the payload's "push_action" (INBOX_MESSAGE, SURVEY, START_CHAT, EVENT_IM_HERE)
 * opens its screen in Home at once while Home is bound and in front; otherwise a notification
 * ("title", "body") opens the app with it. The payload comes as the extras of the start intent.
 */
public class RenvaTroMessagingService extends Service {

    static final String HOME = "com.renvatro.android.smartpanicsNG.features.home.HomeActivity";
    private static WeakReference<FragmentManager> home = new WeakReference<>(null);

    /** Home binds its fragment manager while it runs. */
    public static void bind(FragmentManager fragmentManager) {
        home = new WeakReference<>(fragmentManager);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        onMessageReceived(data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(Map<String, String> data) {
        String action = data.get("push_action");
        if (action == null) {
            return;
        }
        FragmentManager manager = home.get();
        if (manager != null && !manager.isDestroyed() && AppLifecycleTracker.isInForeground) {
            startActivity(new Intent().setClassName(this, HOME).putExtra("push_action", action)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return;
        }
        Intent open = new Intent(this, SplashActivity.class).putExtra("push_action", action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending = PendingIntent.getActivity(this, action.hashCode(), open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String title = data.containsKey("title") ? data.get("title") : getString(R.string.app_name);
        getSystemService(NotificationManager.class).notify(action.hashCode(),
                new NotificationHelper(this).createBuilder(title, data.get("body")).setAutoCancel(true).setContentIntent(pending).build());
    }
}
