/*
 * A read-only holder for a sent command's time, remarks, state and sender. Only fechaHora starts
 * non-null, as an empty string; the other three start as null.
 */
package com.renvatro.android.smartpanicsNG.domain.model.commands;

/** A command already sent: fechaHora "dd/MM/yyyy HH:mm:ss", state "1".."6", the sender. */
public class SentCommand {
    private String fechaHora = "", cmdCObservaciones, cmdNEstado, username;

    public String getFechaHora() { return fechaHora; }
    public String getCmdCObservaciones() { return cmdCObservaciones; }
    public String getCmdNEstado() { return cmdNEstado; }
    public String getUsername() { return username; }
}
