/*
 * Keeps app-wide activity state up to date from Android lifecycle callbacks and publishes it in
 * three static flags that any code can read. A count of started activities drives the foreground
 * flag, and a count of created activities drives the no-activity flag. On each save-instance-state
 * call it looks at the first running task and records whether its top activity belongs to one
 * fixed package. When an activity other than the splash screen resumes, the application object is
 * told. The counters belong to each instance but the flags are shared, so the flags show whichever
 * instance changed them last.
 */
package com.renvatro.android.smartpanicsNG.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import java.util.List;

public class AppLifecycleTracker
        implements Application.ActivityLifecycleCallbacks {

    /**
     * True from the first activity start until the matching last stop.
     */
    public static boolean isInForeground = false;
    public static boolean noActivityAlive = true;
    /**
     * Set only in onActivitySaveInstanceState, so it stays false until that callback has run once.
     */
    public static boolean isTopActivityOurs = false;

    /**
     * Started but not yet stopped activities; only the moves from 0 to 1 and from 1 to 0 change
     * isInForeground.
     */
    private int startedActivityCount = 0;

    /** Counts activities that are created but not yet destroyed. */
    private int aliveActivityCount = 0;

    private Activity currentActivity;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        aliveActivityCount++;
        noActivityAlive = false;
        Log.d("AppLifecycleCallback", "onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {

        // The check comes before the increment, so only the first start sets the flag: A starts
        // (count 0 to 1, foreground on), then B starts (1 to 2, nothing changes).
        if(startedActivityCount == 0)
            isInForeground = true;

        startedActivityCount++;
        Log.d("AppLifecycleCallback", "onActivityStarted");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d("AppLifecycleCallback", "onActivityResumed");
        currentActivity = activity;

        // Splash screens resume without calling the application's resume hook.
        if(!(activity instanceof SplashActivity)) {
            // Assumes the application class is RenvaTroApplication; any other class throws
            // ClassCastException here.
            RenvaTroApplication app = (RenvaTroApplication) activity.getApplication();
            app.onForegroundActivityResumed();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d("AppLifecycleCallback", "onActivityPaused");
    }
    @Override
    public void onActivityStopped(Activity activity) {

        // The decrement comes before the test. Android starts the next activity before it stops
        // the old one, so a switch goes 1 to 2 to 1 and foreground never flips; only the last stop
        // reaches 0.
        startedActivityCount--;

        if(startedActivityCount == 0)
            isInForeground = false;

        Log.d("AppLifecycleCallback", "onActivityStopped");
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Log.d("AppLifecycleCallback", "onActivitySaveInstanceState");

        String topPackageName = "";
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(10);
        for (ActivityManager.RunningTaskInfo taskInfo : tasks) {
            if (taskInfo.topActivity != null) {
                topPackageName = taskInfo.topActivity.getPackageName();
            }
            // Only the first task in the list is read; if its topActivity is null, the package
            // name stays empty.
            break; // break, when only first time called otherwise always return the last opened application
        }

        Log.d("AppLifecycleCallback", "topActivity: " + topPackageName);

        // An empty name or any other package gives false.
        isTopActivityOurs = (topPackageName.contentEquals("com.renvatro.android.Security24"));
    }
    @Override
    public void onActivityDestroyed(Activity activity) {
        aliveActivityCount--;
        // Worked out again from the counter, so it is true only once every created activity has
        // been destroyed.
        noActivityAlive = aliveActivityCount == 0;
        Log.d("AppLifecycleCallback", "onActivityDestroyed");
    }
}
