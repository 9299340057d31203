/*
 * Wraps one shared Gson built with DATE_FORMAT, plus a standalone date parser for the same
 * pattern.
 */
package json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** JSON to and from the app's models, with the one date format the server and the saved state use. */
public class JsonParser {

    /**
     * The pattern has no zone, so dates are read and written in the device's default time zone.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final Gson GSON = new GsonBuilder().setDateFormat(DATE_FORMAT).create();

    /** The text as a date in DATE_FORMAT; null when missing or not in that form. */
    public static Date date(String text) {
        try {
            // Makes a new formatter per call, so no SimpleDateFormat state is shared between
            // threads. parse reads from the start, so trailing text after the seconds is ignored;
            // null text throws into the catch.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    public <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public String toJson(Object value) {
        return GSON.toJson(value);
    }
}
