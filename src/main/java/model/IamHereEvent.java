package model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import json.GsonParcelable;

/** An "I am here" alert received from a group member. */
public class IamHereEvent extends GsonParcelable {
    private String eventId, recIidcuenta, recIusuario, title, message;
    private Date date;

    public String getEventId() { return eventId; }
    public String getRecIidcuenta() { return recIidcuenta; }
    public String getRecIusuario() { return recIusuario; }
    public String getTitle() { return title; }
    public String getMessage() { return message; }
    public Date getDate() { return date; }

    /** The date as "dd-MM-yyyy HH:mm:ss", "" without one. */
    public String getDateText() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. It uses
        // the device's default time zone, two-digit zero-padded day, month, hour, minute and
        // second, and a 24-hour clock.
        return date == null ? "" : new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(date);
    }

    /**
     * Parcelable needs a public static CREATOR; GsonParcelable.creator builds it for this class.
     */
    public static final Creator<IamHereEvent> CREATOR = creator(IamHereEvent.class);
}
