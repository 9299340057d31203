/*
 * One technical-service ticket whose text state and description default to "". Because an
 * unfinished ticket still carries a finish date, a null check on fechaFinalizacion cannot tell
 * whether a ticket is done.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.Date;

/** A technical-service ticket; estado "1".."6"; a fechaFinalizacion in 1900 means not finished. */
public class Ticket {
    private String id, estado = "", descripcion = "";
    private Date fechaAlta, fechaFinalizacion;

    public String getId() { return id; }
    public String getEstado() { return estado; }
    public String getDescripcion() { return descripcion; }
    public Date getFechaAlta() { return fechaAlta; }
    public Date getFechaFinalizacion() { return fechaFinalizacion; }
}
