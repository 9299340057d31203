/*
 * Routes each push by its "action" data value. UPDATE_LOGIN goes to the application controller.
 * Any other action is sent either straight to the running Home screen or into a notification that
 * opens the app when tapped. The static weak reference is the only state shared with Home. A
 * manager that is collected or destroyed, or an app in the background, sends the push down the
 * notification path instead.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.AppLifecycleTracker;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import java.lang.ref.WeakReference;
import java.util.Map;

import notifications.NotificationHelper;

/**
 * Push messages: the data's "action" (INBOX_MESSAGE, SURVEY, START_CHAT, EVENT_IM_HERE) opens its
 * screen in Home at once (extra "push_action") while Home is bound and in front; otherwise a
 * notification ("title", "body") opens the app with it. UPDATE_LOGIN (tracking settings or geofences
 * changed from the group screens) logs in again, with no notification.
 */
public class RenvaTroMessagingService extends FirebaseMessagingService {

    /**
     * The class is named by string and resolved by setClassName in this app's package, so renaming
     * that activity means updating this value.
     */
    static final String HOME = "com.renvatro.android.smartpanicsNG.features.home.HomeActivity";
    /**
     * Kept weak so that this static field does not keep a finished Home alive. It starts out
     * empty, so every push that arrives before any bind takes the notification path.
     */
    private static WeakReference<FragmentManager> home = new WeakReference<>(null);

    /** Home binds its fragment manager while it runs. */
    public static void bind(FragmentManager fragmentManager) {
        home = new WeakReference<>(fragmentManager);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        String action = data.get("action");
        // A message without an action is dropped, and no notification is shown for it.
        if (action == null) {
            return;
        }
        if ("UPDATE_LOGIN".equals(action)) {
            RenvaTroApplication.getAppController().updateLogin();
            return;
        }
        FragmentManager manager = home.get();
        // All three conditions must hold: the manager is still reachable, its Home is not
        // destroyed, and the app is in the foreground. If any one fails, the notification below is
        // built instead.
        if (manager != null && !manager.isDestroyed() && AppLifecycleTracker.isInForeground) {
            // SINGLE_TOP together with CLEAR_TOP reuses the running Home, which receives the
            // action through onNewIntent rather than as a new instance. NEW_TASK is required
            // because a service starts activities outside any task.
            startActivity(new Intent().setClassName(this, HOME).putExtra("push_action", action)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return;
        }
        Intent open = new Intent(this, SplashActivity.class).putExtra("push_action", action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code and the notification id are both the action's hash, so each action has
        // one slot. A second push with the same action replaces the first notification, and
        // UPDATE_CURRENT refreshes its extras. Pushes with different actions stack.
        PendingIntent pending = PendingIntent.getActivity(this, action.hashCode(), open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The app name is used only when the key is absent. A missing "body" reaches createBuilder
        // as null.
        String title = data.containsKey("title") ? data.get("title") : getString(R.string.app_name);
        getSystemService(NotificationManager.class).notify(action.hashCode(),
                new NotificationHelper(this).createBuilder(title, data.get("body")).setAutoCancel(true).setContentIntent(pending).build());
    }
}
