package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.Date;

/** A call the monitoring centre made for an account (row of /rest/search/p_recepcion). */
public class OutboundCall {
    private String destino, telefono, operador;
    private Date fecha;

    public String getDestino() { return destino; }
    public Date getFecha() { return fecha; }
    public String getTelefono() { return telefono; }
    public String getOperador() { return operador; }
}
