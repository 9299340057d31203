/*
 * One recorded call row: its duration, alarm, description, audio file name and URL are kept as
 * text, and its date is parsed only when asked for.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.Date;

import json.JsonParser;

/**
 * A recorded call of an account (row of /rest/search/p_grabacion_audio); backgroundColor is 0xRRGGBB.
 * Its date stays text (read with plain Gson, which cannot read a date without zone).
 */
public class RecordedCall {
    private String duracion, alarma, descripcion, archivoURL, archivo, fecha;
    /**
     * Holds only the red, green and blue parts, so Android colour APIs need an alpha such as
     * 0xFF000000 added, or the colour shows as transparent.
     */
    private int backgroundColor;

    public String getDuracion() { return duracion; }
    /**
     * Parses the stored text on each call, so every call returns a new Date while the stored text
     * stays as received.
     */
    public Date getFecha() { return JsonParser.date(fecha); }
    public String getAlarma() { return alarma; }
    public String getDescripcion() { return descripcion; }
    public int getBackgroundColor() { return backgroundColor; }
    public String getArchivoURL() { return archivoURL; }
    public String getArchivo() { return archivo; }
}
