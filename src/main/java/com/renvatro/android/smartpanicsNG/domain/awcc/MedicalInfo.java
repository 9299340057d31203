package com.renvatro.android.smartpanicsNG.domain.awcc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Medical data of a protected person (element of /Rest/Cuenta/{id}/MedicalInfo). genero 1 is male;
 * discapacitado, ambulancia and viveSolo are 1 yes, 2 no; doctor and obraSocial are t_medicos codes.
 * Its date stays text (read with plain Gson, which cannot read a date without zone).
 */
public class MedicalInfo implements Parcelable {
    private String asociado, protegido, observaciones, doctor, obraSocial, fecha;
    private int genero, discapacitado, ambulancia, viveSolo, edad;

    public String getAsociado() { return asociado; }
    public String getProtegido() { return protegido; }
    public int getGenero() { return genero; }
    public int getDiscapacitado() { return discapacitado; }
    public int getAmbulancia() { return ambulancia; }
    public int getViveSolo() { return viveSolo; }
    /** fecha as a date; null when missing or not "yyyy-MM-dd'T'HH:mm:ss". */
    public Date getFecha() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(fecha);
        } catch (Exception e) {
            return null;
        }
    }
    public int getEdad() { return edad; }
    public String getObservaciones() { return observaciones; }
    public String getDoctor() { return doctor; }
    public String getObraSocial() { return obraSocial; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) { out.writeString(new Gson().toJson(this)); }

    public static final Creator<MedicalInfo> CREATOR = new Creator<MedicalInfo>() {
        @Override
        public MedicalInfo createFromParcel(Parcel in) { return new Gson().fromJson(in.readString(), MedicalInfo.class); }

        @Override
        public MedicalInfo[] newArray(int size) { return new MedicalInfo[size]; }
    };
}
