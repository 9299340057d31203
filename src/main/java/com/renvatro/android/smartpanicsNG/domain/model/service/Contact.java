/*
 * parseJson copies one name field from a JSON row and reports whether it was present, so callers
 * can skip bad rows without catching. On failure tel_cnombre keeps its earlier value, which is
 * null on a fresh object, and toString returns that value.
 */
package com.renvatro.android.smartpanicsNG.domain.model.service;

import org.json.JSONException;
import org.json.JSONObject;

/** An account phone contact (row of /rest/cuenta/{id}/Telefono); shown by its name. */
public class Contact {
    private String tel_cnombre;

    /** False when the row lacks "tel_cnombre". */
    public boolean parseJson(JSONObject row) {
        try {
            tel_cnombre = row.getString("tel_cnombre");
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public String getTel_cnombre() { return tel_cnombre; }

    @Override
    public String toString() { return tel_cnombre; }
}
