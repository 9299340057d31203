/*
 * One alarm-panel zone; all three fields default to "", so a missing key yields empty text instead
 * of null.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

/** A zone of an account's alarm panel; lista "001" is the general list. */
public class Zone {
    private String lista = "", descripcion = "", codigo = "";

    public String getLista() { return lista; }
    public String getDescripcion() { return descripcion; }
    public String getCodigo() { return codigo; }
}
