/*
 * Lets WorkManager, configured by RenvaTroApplication, build WorkerTrackingLocation with the one
 * tracking manager the rest of the app also uses.
 */
package com.renvatro.android.smartpanicsNG.application;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.renvatro.android.smartpanicsNG.service.workers.WorkerTrackingLocation;

/** Builds the tracking worker with the app's tracking manager; other workers get WorkManager's default. */
public class AppWorkerFactory extends WorkerFactory {

    @Override
    public ListenableWorker createWorker(Context context, String workerClassName, WorkerParameters params) {
        // Workers are matched by the fully qualified class name that WorkManager passes in.
        if (WorkerTrackingLocation.class.getName().equals(workerClassName)) {
            return new WorkerTrackingLocation(context, params, RenvaTroApplication.getTrackingManager());
        }
        return null;
    }
}
