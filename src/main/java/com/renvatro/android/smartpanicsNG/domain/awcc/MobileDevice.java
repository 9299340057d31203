/*
 * Describes one tracked vehicle or pet as read from the server and passes it between screens
 * either as a Parcelable through GsonParcelable or as a Serializable. Only the photo can be
 * changed after loading. Numeric readings such as speed, battery and odometer stay text, and the
 * coordinates default to 0.0.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.io.Serializable;
import java.util.Date;

import json.GsonParcelable;

/** A tracked vehicle or pet (DispositivoMovil record); text fields are "" when unknown. */
public class MobileDevice extends GsonParcelable implements Serializable {
    private String movilId = "", nombre = "", velocidad = "", bateria = "", odometro = "", vehicleType = "";
    private String vehicleBrand = "", modelName = "", year = "", patente = "", colour = "", photo = "";
    private int cuentaId;
    /**
     * Unlike the text fields, these two dates have no default and stay null when the record lacks
     * them.
     */
    private Date fechaHoraGPS, fechaHoraUltimaAlarma;
    private double latitud, longitud; // groups: last position, for the vehicles map

    public String getMovilId() { return movilId; }
    public int getCuentaId() { return cuentaId; }
    public String getNombre() { return nombre; }
    public String getVelocidad() { return velocidad; }
    public String getBateria() { return bateria; }
    public String getOdometro() { return odometro; }
    public String getVehicleType() { return vehicleType; }
    public String getVehicleBrand() { return vehicleBrand; }
    public String getModelName() { return modelName; }
    public String getYear() { return year; }
    public String getPatente() { return patente; }
    public String getColour() { return colour; }
    public String getPhoto() { return photo; }
    public void setPhoto(String photo) { this.photo = photo; }
    public Date getFechaHoraGPS() { return fechaHoraGPS; }
    public Date getFechaHoraUltimaAlarma() { return fechaHoraUltimaAlarma; }
    public double getLatitud() { return latitud; }
    public double getLongitud() { return longitud; }

    /**
     * The static field must keep the exact name CREATOR for Parcelable lookup; it is built from
     * this class through creator.
     */
    public static final Creator<MobileDevice> CREATOR = creator(MobileDevice.class);
}
