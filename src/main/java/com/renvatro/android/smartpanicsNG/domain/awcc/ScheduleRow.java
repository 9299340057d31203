/*
 * Read-only schedule period filled from the reply; dia stays 0 and the times stay null when they
 * are absent, so a dia of 0 means no day was given.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

/** One period of an account's alternative schedule (element of /Rest/Cuenta/{id}/HorarioAlternativo). */
public class ScheduleRow {
    private int dia;
    private String desde, hasta;

    public int getDia() { return dia; }
    public String getDesde() { return desde; }
    public String getHasta() { return hasta; }
}
