/*
 * Copies a day number and its from and to times out of a ScheduleRow, so rows of the alternative
 * schedule can be handled as regular schedule periods.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

/** One opening period of an account's week (element of /Rest/Cuenta/{id}/Horario): day 1-7, "HH:mm" times. */
public class Schedule {
    private int dia;
    private String desde, hasta;

    public Schedule(ScheduleRow row) {
        dia = row.getDia();
        desde = row.getDesde();
        hasta = row.getHasta();
    }

    public int getDia() { return dia; }
    public String getDesde() { return desde; }
    public String getHasta() { return hasta; }
}
