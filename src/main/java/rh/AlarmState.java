/*
 * One process-wide flag; volatile makes a change on one thread visible to readers on any other.
 */
package rh;

/** Whether an alarm is running. */
public class AlarmState {

    private static volatile boolean active;

    public static boolean isAlarmInProgress() {
        return active;
    }

    public static void setActive(boolean value) {
        active = value;
    }
}
