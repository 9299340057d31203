/*
 * One event picture row read from the server, carrying a code, a description, a date and a
 * background colour along with the image's location.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.Date;

/** An event with a picture: folder and file name (no extension) of the image; backgroundColor is 0xRRGGBB. */
public class ImageEvent {
    private String carpeta, archivo, codigo, descripcion;
    private Date fecha;
    /**
     * Holds only the red, green and blue parts, so an alpha such as 0xFF000000 has to be added
     * before passing it to Android colour APIs, or the colour shows as fully transparent.
     */
    private int backgroundColor;

    public String getCarpeta() { return carpeta; }
    public String getArchivo() { return archivo; }
    public String getCodigo() { return codigo; }
    public String getDescripcion() { return descripcion; }
    public Date getFecha() { return fecha; }
    public int getBackgroundColor() { return backgroundColor; }
}
