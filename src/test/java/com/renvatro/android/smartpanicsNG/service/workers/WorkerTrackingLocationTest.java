/*
 * Builds WorkerTrackingLocation through the WorkerFactory taken from the application's WorkManager
 * configuration, so the worker is made the same way the app makes it. The test grants fine
 * location, enables tracking in TrackingPreferences and runs doWork synchronously. It then checks
 * the ongoing notification with id 400 and that the application's tracking manager reports
 * tracking.
 */
package com.renvatro.android.smartpanicsNG.service.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

import uh.TrackingPreferences;

/** The tracking worker, built by the app's own WorkerFactory, starts tracking and shows its ongoing notification. */
@RunWith(RobolectricTestRunner.class)
public class WorkerTrackingLocationTest {

    @Test
    public void workerStartsTrackingWithOngoingNotification() {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        // Location permission and the tracking preference are both set before the worker is built,
        // so doWork finds them in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingPreferences.setTrackingEnabled(2);
        WorkerFactory factory = app.getWorkManagerConfiguration().getWorkerFactory();
        // Hand-built parameters: empty input data and tags, run attempt count 1, generation 0, a
        // single-thread background executor and the app's factory, with the other collaborators
        // left null.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, 0, Executors.newSingleThreadExecutor(), null, factory, null, null);
        ListenableWorker worker = factory.createWorkerWithDefaultFallback(app, WorkerTrackingLocation.class.getName(), params);

        // doWork is called directly on the test thread, so its result and side effects are visible
        // without WorkManager scheduling anything.
        assertEquals(ListenableWorker.Result.success(), ((WorkerTrackingLocation) worker).doWork());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(400);
        assertEquals("Seguimiento de ubicación activo", shadowOf(notification).getContentText());
        // FLAG_ONGOING_EVENT keeps the notification from being dismissed while tracking runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(RenvaTroApplication.getTrackingManager().isTracking());
    }
}
