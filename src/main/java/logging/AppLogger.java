/*
 * Formats each entry as one line with a kind prefix and writes it to android.util.Log under one
 * tag. Each line starts with the current time in the zone set by setTimeZone.
 */
package logging;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's event log: alarms, restorations, pairing, login and errors, written to the system log
 * with a timestamp in the account's time zone (set after each login).
 */
public class AppLogger {

    private static final String TAG = "RenvaTroLog";
    /**
     * Static, so a zone set through any instance applies to all of them.
     */
    private static TimeZone timeZone = TimeZone.getDefault();

    public void setTimeZone(String id) {
        // A null or empty id keeps the current zone; an unknown id gets GMT from
        // TimeZone.getTimeZone.
        if (id != null && !id.isEmpty()) {
            timeZone = TimeZone.getTimeZone(id);
        }
    }

    public void log(String message) {
        write(Log.INFO, message);
    }

    public void logError(String message) {
        write(Log.ERROR, message);
    }

    /** One event line: type, date (yyyyMMdd), time (HHmmss), message, user and extra data. */
    public void logEvent(String type, String date, String time, String message, String user, String extra) {
        // Passes an empty extra2, so the line ends in a space.
        logEvent(type, date, time, message, user, extra, "");
    }

    public void logEvent(String type, String date, String time, String message, String user, String extra, String extra2) {
        // The arguments are joined with single spaces, and a null shows as the word null.
        write(Log.INFO, "EVENT " + type + " " + date + " " + time + " " + message + " " + user + " " + extra + " " + extra2);
    }

    public void logAlarm(String code, String description, String extra) {
        write(Log.WARN, "ALARM " + code + " " + description + " " + extra);
    }

    public void logRestoration(String name, String cancelCode, String packetId) {
        write(Log.WARN, "RESTORATION " + name + " " + cancelCode + " " + packetId);
    }

    private void write(int priority, String message) {
        // Makes a new formatter on every write and sets it to the current zone each time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(timeZone);
        Log.println(priority, TAG, format.format(new Date()) + " " + message);
    }
}
