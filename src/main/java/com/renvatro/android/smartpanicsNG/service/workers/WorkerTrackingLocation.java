/*
 * A WorkManager worker that starts location tracking through the TrackingLocationManager it was
 * given and then posts an ongoing notification that opens the splash screen when tapped. doWork
 * runs tracking first and the notification second, so the notification appears only when
 * startTracking returns normally. An exception from either step is logged and turns the run into a
 * failure result. The constructor takes a third argument beyond WorkManager's usual context and
 * parameters, so instances have to come from a WorkerFactory that supplies the manager.
 */
package com.renvatro.android.smartpanicsNG.service.workers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import location.TrackingLocationManager;
import notifications.NotificationHelper;

public final class WorkerTrackingLocation extends Worker {
    private final Context appContext;
    private final WorkerParameters workerParams;
    private final TrackingLocationManager locationManager;

    public WorkerTrackingLocation(Context appContext, WorkerParameters workerParams, TrackingLocationManager locationManager) {
        super(appContext, workerParams);
        this.appContext = appContext;
        this.workerParams = workerParams;
        this.locationManager = locationManager;
    }

    /**
     * Builds the tracking notification with the app name as title and the tracking description as
     * text; ongoing and not auto-cancelled, so neither a swipe nor a tap removes it.
     */
    private final void showTrackingNotification() {
        // ACTION_MAIN plus CATEGORY_LAUNCHER make this intent match a launcher start of
        // SplashActivity.
        Intent intentMain = new Intent(this.appContext, SplashActivity.class);
        intentMain.setAction(Intent.ACTION_MAIN);
        intentMain.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent contentIntent = PendingIntent.getActivity(
                this.appContext,
                0,
                intentMain,
                PendingIntent.FLAG_IMMUTABLE
        );
        String description = this.appContext.getResources().getString(R.string.notification_tracking_desc);
        Context applicationContext = getApplicationContext();
        NotificationHelper notificationHelper = new NotificationHelper(applicationContext);
        String title = this.appContext.getResources().getString(R.string.app_name);
        NotificationCompat.Builder builder = notificationHelper.createBuilder(title, description);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        // The fixed id 400 means each later run replaces the same notification instead of adding
        // another.
        NotificationManagerCompat.from(this.appContext).notify(400, notification);
    }

    @Override
    public ListenableWorker.Result doWork() {
        ListenableWorker.Result result;
        // Both calls share one try, so a failure in showTrackingNotification also yields failure
        // even though tracking has already started.
        try {
            locationManager.startTracking();
            showTrackingNotification();
            Log.d("spTag", "doWork starting");
            result = ListenableWorker.Result.success();
        } catch (Exception e) {
            Log.d("spTag", "doWork exception: " + e.getLocalizedMessage());
            result = ListenableWorker.Result.failure();
        }
        return result;
    }
}
