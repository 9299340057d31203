/*
 * One monitored account row with all its fields kept as text; the alarm date is parsed into a Date
 * only when asked for.
 */
package com.renvatro.android.smartpanicsNG.domain.model.accounts;

import java.util.Date;

import json.JsonParser;

/**
 * A dealer's monitored account (row of /rest/search/cuentaByDealerAwcc).
 * Its date stays text (read with plain Gson, which cannot read a date without zone).
 */
public class Account {
    private String id, nombre, calle, linea, numeroCuenta, estado, localidad, provincia, codigoPostal, tipo;
    /**
     * alarma starts as "", but an explicit JSON null can still overwrite it with null, and
     * getAlarma covers that case.
     */
    private String alarma = "", fechaAlarma;

    public String getId() { return id; }
    public String getNombre() { return nombre; }
    public String getCalle() { return calle; }
    public String getLinea() { return linea; }
    public String getNumeroCuenta() { return numeroCuenta; }
    /** "1" or "0": the account's lock state. */
    public String getEstado() { return estado; }
    /** Never null: "" when the account has no alarm. */
    public String getAlarma() { return alarma == null ? "" : alarma; }
    /**
     * Parses fechaAlarma again on every call, so each call returns a new Date while the stored
     * text stays exactly as received.
     */
    public Date getFechaAlarmaDate() { return JsonParser.date(fechaAlarma); }
    public String getLocalidad() { return localidad; }
    public String getProvincia() { return provincia; }
    public String getCodigoPostal() { return codigoPostal; }
    public String getTipo() { return tipo; }
}
