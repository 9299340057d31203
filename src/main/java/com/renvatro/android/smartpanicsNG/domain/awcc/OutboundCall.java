/*
 * One monitoring-centre call row: the destination, phone and operator are kept as text, and the
 * date becomes a Date only when getFecha is called.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.Date;

import json.JsonParser;

/**
 * A call the monitoring centre made for an account (row of /rest/search/p_recepcion).
 * Its date stays text (read with plain Gson, which cannot read a date without zone).
 */
public class OutboundCall {
    private String destino, telefono, operador, fecha;

    public String getDestino() { return destino; }
    /**
     * Parses the stored text again on each call, so every call returns a new Date object.
     */
    public Date getFecha() { return JsonParser.date(fecha); }
    public String getTelefono() { return telefono; }
    public String getOperador() { return operador; }
}
