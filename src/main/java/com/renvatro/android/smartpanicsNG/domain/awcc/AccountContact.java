/*
 * Maps one contact JSON object onto three text fields through Gson serialized names, and gives
 * contacts a natural order by name for sorted lists.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import com.google.gson.annotations.SerializedName;

/** A phone contact of an account (element of /Rest/Cuenta/{id}/Telefono); ordered by name. */
public class AccountContact implements Comparable<AccountContact> {
    @SerializedName("tel_cnombre") private String nombre = "";
    @SerializedName("tel_ctelefono") private String telefono = "";
    @SerializedName("tel_clista") private String lista = "";

    public String getNombre() { return nombre; }
    public String getTelefono() { return telefono; }
    /** "001" is the general list. */
    public String getLista() { return lista; }

    /**
     * The comparison ignores case, so "ana" and "Ana" compare equal; a name missing from the JSON
     * stays "" and sorts before every other name.
     */
    @Override
    public int compareTo(AccountContact other) { return nombre.compareToIgnoreCase(other.nombre); }
}
