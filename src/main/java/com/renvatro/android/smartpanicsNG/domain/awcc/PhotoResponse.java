/*
 * Round-trips a vehicle record: every field is read as text, only the photo is replaced, and
 * getJson writes all the fields back out with a new default Gson instance.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import com.google.gson.Gson;

/**
 * A DispositivoMovil record as /Rest/DispositivoMovil/{id} returns it, PUT back with a new photo.
 * Every field is kept as text so the record goes back as it came.
 */
public class PhotoResponse {
    private String movilId, cuentaId, nombre, velocidad, bateria, odometro, vehicleType, vehicleBrand, modelName;
    private String year, patente, colour, photo, fechaHoraGPS, fechaHoraUltimaAlarma;

    public void setPhoto(String photo) { this.photo = photo; }

    /**
     * Default Gson leaves out null fields, so any key the reply lacked is also missing from the
     * JSON this produces.
     */
    public String getJson() { return new Gson().toJson(this); }
}
