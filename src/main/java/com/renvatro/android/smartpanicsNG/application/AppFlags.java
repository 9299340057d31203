package com.renvatro.android.smartpanicsNG.application;

/** Build-wide behaviour switches. */
public class AppFlags {

    /** true: an alarm opens the alarm map screen; false: it is sent at once. */
    public static boolean openMapOnAlarm = true;
}
