package model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** An "I am here" alert received from a group member. */
public class IamHereEvent implements Parcelable {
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
        return date == null ? "" : new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(date);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) { out.writeString(new Gson().toJson(this)); }

    public static final Creator<IamHereEvent> CREATOR = new Creator<IamHereEvent>() {
        @Override
        public IamHereEvent createFromParcel(Parcel in) { return new Gson().fromJson(in.readString(), IamHereEvent.class); }

        @Override
        public IamHereEvent[] newArray(int size) { return new IamHereEvent[size]; }
    };
}
