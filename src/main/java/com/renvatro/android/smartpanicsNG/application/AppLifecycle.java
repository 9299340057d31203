/*
 * Process-wide flag: false until onHomeStarted is first called, and never reset afterwards.
 */
package com.renvatro.android.smartpanicsNG.application;

/** Notes that the home screen has started in this process. */
public class AppLifecycle {

    private static boolean homeStarted;

    public static void onHomeStarted() {
        homeStarted = true;
    }

    public static boolean isHomeStarted() {
        return homeStarted;
    }
}
