package com.renvatro.android.smartpanicsNG.application;

import android.app.Application;

public class RenvaTroApplication extends Application {

    private static RenvaTroApplication instance;

    /** Test builds report a fixed IMEI. */
    public static boolean testMode = false;

    public static RenvaTroApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void handleMissingPermission() {
    }
}
