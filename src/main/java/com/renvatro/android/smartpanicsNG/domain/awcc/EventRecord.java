/*
 * Holds one nearby event as the server sent it, together with like state and distance that the app
 * keeps on the same object. The server fields are read-only text, while the like id, like count,
 * like status and distance have setters so the app can fill them in after loading.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

/**
 * A nearby event (row of /rest/search/getEventosMiEntorno). The like fields and the distance are
 * filled by the app; idLike and countLike start as "0".
 */
public class EventRecord {
    /**
     * Every server field is text, coordinates included, so latitude and longitude have to be
     * parsed before any distance can be computed from them.
     */
    private String recIid, recFechaHora, cueIId, gpsLatitud, gpsLongitud, codDescripcion, recAlarma, recObservaciones;
    /**
     * Gson skips transient fields by default, so the server reply never fills these and
     * serialising this object never writes them.
     */
    private transient String idLike = "0", countLike = "0";
    private transient boolean statusLike;
    /**
     * Never null, because it starts at 0.0 and setDistance only accepts a primitive double.
     */
    private transient Double distance = 0.0;

    public String getRecIid() { return recIid; }
    public String getRecFechaHora() { return recFechaHora; }
    public String getCueIId() { return cueIId; }
    public String getGpsLatitud() { return gpsLatitud; }
    public String getGpsLongitud() { return gpsLongitud; }
    public String getCodDescripcion() { return codDescripcion; }
    public String getRecAlarma() { return recAlarma; }
    public String getRecObservaciones() { return recObservaciones; }
    public String getIdLike() { return idLike; }
    public void setIdLike(String idLike) { this.idLike = idLike; }
    public boolean isStatusLike() { return statusLike; }
    public void setStatusLike(boolean statusLike) { this.statusLike = statusLike; }
    public String getCountLike() { return countLike; }
    public void setCountLike(String countLike) { this.countLike = countLike; }
    public Double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }
}
