/*
 * Holds a protected person's medical record as read from the server and passes it between Android
 * components as a Parcelable through GsonParcelable. Answers are stored as integer codes and
 * doctors as text codes, so the t_medicos catalog is needed to show names.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.Date;

import json.GsonParcelable;
import json.JsonParser;

/**
 * Medical data of a protected person (element of /Rest/Cuenta/{id}/MedicalInfo). genero 1 is male;
 * discapacitado, ambulancia and viveSolo are 1 yes, 2 no; doctor and obraSocial are t_medicos codes.
 * Its date stays text (read with plain Gson, which cannot read a date without zone).
 */
public class MedicalInfo extends GsonParcelable {
    private String asociado, protegido, observaciones, doctor, obraSocial, fecha;
    private int genero, discapacitado, ambulancia, viveSolo, edad;

    public String getAsociado() { return asociado; }
    public String getProtegido() { return protegido; }
    public int getGenero() { return genero; }
    public int getDiscapacitado() { return discapacitado; }
    public int getAmbulancia() { return ambulancia; }
    public int getViveSolo() { return viveSolo; }
    /**
     * Parses the stored text on every call through JsonParser.date, so each call returns a new
     * Date while the stored text stays unchanged.
     */
    public Date getFecha() { return JsonParser.date(fecha); }
    public int getEdad() { return edad; }
    public String getObservaciones() { return observaciones; }
    public String getDoctor() { return doctor; }
    public String getObraSocial() { return obraSocial; }

    /**
     * Android finds a Parcelable's factory through a public static field named exactly CREATOR;
     * creator builds it for this class.
     */
    public static final Creator<MedicalInfo> CREATOR = creator(MedicalInfo.class);
}
