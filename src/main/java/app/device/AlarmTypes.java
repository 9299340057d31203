/*
 * Holds constants only, no logic. Alarm types are compared as strings, so code may use any alias
 * of a type.
 */
package app.device;

/**
 * Alarm type codes and alarm-related constants. Every name of one alarm carries the same value, so
 * the home screen, the widget, the Bluetooth button and the alarm screen agree: A panic, B on my way
 * (timer), C fire, D assistance.
 */
public class AlarmTypes {
    /**
     * Each alarm type has one string value, and the aliases below reuse it.
     */
    public static final String TYPE_A = "PANIC";
    public static final String TYPE_B = "ON_MY_WAY";
    public static final String TYPE_C = "FIRE";
    public static final String TYPE_D = "ASSISTANCE";
    /**
     * These are aliases of one string, so SOS.equals(PANIC) is true, and a switch can list only
     * one of them as a case.
     */
    public static final String PANIC = TYPE_A, SOS = TYPE_A, TYPE_A_EXTRA = TYPE_A;
    /**
     * SOS_TIMER is the same string as ON_MY_WAY, so a timer alarm is sent as type B.
     */
    public static final String ON_MY_WAY = TYPE_B, SOS_TIMER = TYPE_B;
    public static final String FIRE = TYPE_C, TYPE_C_EXTRA = TYPE_C;
    public static final String ASSISTANCE = TYPE_D, TYPE_D_EXTRA = TYPE_D;
    public static final String GENERIC = "GENERIC";
    public static final String HERE_I_AM = "HERE_I_AM";
    /** Packets that report an event (licence declined, GPS switched, position) rather than an alarm. */
    public static final String TYPE_EVENT = "EVENT";
    /** Action that starts a panic-button service. */
    public static final String START_ACTION = "com.renvatro.android.Security24.action.START";

    /** Longest side, in pixels, of a photo sent with an alarm. */
    public static final int IMAGE_SIZE = 1024, MAX_IMAGE_SIZE = IMAGE_SIZE;

    /** Location update intervals (ms): screens waiting for a fix, web pages, geofence tracking. */
    public static final long LOCATION = 5000L, LOCATION_TRACKING_TYPE = 10000L, LOCATION_UPDATES_INTERVAL = 60000L;
}
