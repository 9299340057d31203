/*
 * Represents either a historic event read from the server or a day header built by the app, using
 * one type so both kinds can share a list. getDay cuts the event time back to local midnight,
 * which gives the key for grouping events by day. getCnombreOrUsuarioNombre chooses which of the
 * two names to show.
 */
package com.renvatro.android.smartpanicsNG.domain.model;

import java.util.Calendar;
import java.util.Date;

/** A row of /Rest/Search/ReporteHistorico, or a day header the app inserts before a day's events. */
public class EventItem {
    private Date fechaHora;
    private int webCliente;
    private String descripcion = "";
    private int backgroundColor;
    private String cNombre, usuarioNombre, zona, zonaAlt, origen, puerto, cObservaciones;
    private boolean header;

    /**
     * Gson can call this private no-arg constructor, so field initialisers such as descripcion =
     * "" also run for rows read from the server.
     */
    private EventItem() {
    }

    /**
     * Only the time and the header flag are set here, so every text field except descripcion stays
     * null on an item built this way.
     */
    public EventItem(long millis, boolean header) {
        this.fechaHora = new Date(millis);
        this.header = header;
    }

    public boolean isHeader() { return header; }

    /** The local day of fechaHora (its midnight), the key that groups events under one header. */
    public Date getDay() {
        // An item without a time has no day, so the null check comes before the Calendar work.
        if (fechaHora == null) return null;
        // Uses the phone's default time zone, so one instant can fall on different days in
        // different zones; for example, 01:30 UTC is still the previous day at UTC-3.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fechaHora);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public Date getFechaHora() { return fechaHora; }
    public int getWebCliente() { return webCliente; }
    public int getBackgroundColor() { return backgroundColor; }
    public String getDescripcion() { return descripcion; }

    /** cNombre when it has text, else usuarioNombre. */
    public String getCnombreOrUsuarioNombre() {
        // An empty cNombre counts as missing; usuarioNombre is returned unchanged, even when it is
        // null or empty.
        return cNombre != null && !cNombre.isEmpty() ? cNombre : usuarioNombre;
    }

    public String getZona() { return zona; }
    public String getZonaAlt() { return zonaAlt; }
    public String getOrigen() { return origen; }
    public String getPuerto() { return puerto; }
    public String getcObservaciones() { return cObservaciones; }
}
