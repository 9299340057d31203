package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.Date;

/** A recorded call of an account (row of /rest/search/p_grabacion_audio); backgroundColor is 0xRRGGBB. */
public class RecordedCall {
    private String duracion, alarma, descripcion, archivoURL, archivo;
    private Date fecha;
    private int backgroundColor;

    public String getDuracion() { return duracion; }
    public Date getFecha() { return fecha; }
    public String getAlarma() { return alarma; }
    public String getDescripcion() { return descripcion; }
    public int getBackgroundColor() { return backgroundColor; }
    public String getArchivoURL() { return archivoURL; }
    public String getArchivo() { return archivo; }
}
