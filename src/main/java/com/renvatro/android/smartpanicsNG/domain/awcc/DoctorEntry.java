/*
 * One t_medicos row; a missing tipo stays 0 and so reads as a doctor, and a missing codigo stays
 * "".
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

/** A doctor (tipo 0) or a health plan (tipo above 0). */
public class DoctorEntry {
    private int tipo;
    private String codigo = "", nombre;

    public int getTipo() { return tipo; }
    public String getCodigo() { return codigo; }
    public String getNombre() { return nombre; }
}
