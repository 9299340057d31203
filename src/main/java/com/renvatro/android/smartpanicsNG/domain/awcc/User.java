/*
 * One account user with a numeric id and type and text name and code, both defaulting to "";
 * header is app-side state that only setHeader changes.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

/** A user of an account (element of /Rest/Cuenta/{id}/Usuario); header is set by the list. */
public class User {
    private int id, tipo;
    private String name = "", codigo = "";
    private boolean header;

    public int getId() { return id; }
    public int getTipo() { return tipo; }
    public String getName() { return name; }
    public String getCodigo() { return codigo; }
    public void setHeader(boolean header) { this.header = header; }
}
