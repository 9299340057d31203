/*
 * Immutable record of one observation, built by the caller from its date text, author and comment;
 * no field is parsed or checked.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

/** One observation written on an event: when, by whom, what. */
public class AccountObservation {
    private final String fecha, usuario, comentario;

    public AccountObservation(String fecha, String usuario, String comentario) {
        this.fecha = fecha;
        this.usuario = usuario;
        this.comentario = comentario;
    }

    public String getFecha() { return fecha; }
    public String getUsuario() { return usuario; }
    public String getComentario() { return comentario; }
}
