package com.renvatro.android.smartpanicsNG.domain.awcc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.Date;

/**
 * Medical data of a protected person (element of /Rest/Cuenta/{id}/MedicalInfo). genero 1 is male;
 * discapacitado, ambulancia and viveSolo are 1 yes, 2 no; doctor and obraSocial are t_medicos codes.
 */
public class MedicalInfo implements Parcelable {
    private String asociado, protegido, observaciones, doctor, obraSocial;
    private int genero, discapacitado, ambulancia, viveSolo, edad;
    private Date fecha;

    public String getAsociado() { return asociado; }
    public String getProtegido() { return protegido; }
    public int getGenero() { return genero; }
    public int getDiscapacitado() { return discapacitado; }
    public int getAmbulancia() { return ambulancia; }
    public int getViveSolo() { return viveSolo; }
    public Date getFecha() { return fecha; }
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
