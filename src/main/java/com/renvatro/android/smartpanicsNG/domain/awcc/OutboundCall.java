package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A call the monitoring centre made for an account (row of /rest/search/p_recepcion).
 * Its date stays text (read with plain Gson, which cannot read a date without zone).
 */
public class OutboundCall {
    private String destino, telefono, operador, fecha;

    public String getDestino() { return destino; }
    /** fecha as a date; null when missing or not "yyyy-MM-dd'T'HH:mm:ss". */
    public Date getFecha() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(fecha);
        } catch (Exception e) {
            return null;
        }
    }
    public String getTelefono() { return telefono; }
    public String getOperador() { return operador; }
}
