/*
 * One catalog entry: codigo defaults to "", while descripcion stays null when it is absent.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

/** A panel or equipment kind. */
public class CatalogRow {
    private String codigo = "", descripcion;

    public String getCodigo() { return codigo; }
    public String getDescripcion() { return descripcion; }
}
