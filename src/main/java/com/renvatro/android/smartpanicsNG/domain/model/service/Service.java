/*
 * Holds a service kind's id, description and key. parseJson fills all three from one row and
 * reports success, while the setters let a caller build or relabel one by hand.
 */
package com.renvatro.android.smartpanicsNG.domain.model.service;

import org.json.JSONException;
import org.json.JSONObject;

/** A technical-service kind (row of /rest/search/t_tiposervicio); shown by its description. */
public class Service {
    private String id, tip_cdescripcion, tip_idKey;

    /** False when the row lacks "Id", "tip_cdescripcion" or "tip_idKey". */
    public boolean parseJson(JSONObject row) {
        try {
            // The three fields are assigned in order. A row missing only tip_idKey therefore
            // returns false but still leaves id and tip_cdescripcion updated.
            id = row.getString("Id");
            tip_cdescripcion = row.getString("tip_cdescripcion");
            tip_idKey = row.getString("tip_idKey");
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public void setId(String id) { this.id = id; }
    public String getTip_cdescripcion() { return tip_cdescripcion; }
    public void setTip_cdescripcion(String tip_cdescripcion) { this.tip_cdescripcion = tip_cdescripcion; }
    public String getTip_idKey() { return tip_idKey; }

    @Override
    public String toString() { return tip_cdescripcion; }
}
