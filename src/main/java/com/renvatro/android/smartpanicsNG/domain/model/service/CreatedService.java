/*
 * parseJson reads the Id as a string and returns false instead of throwing. When the key is
 * missing, id keeps its earlier value, which is null on a fresh object.
 */
package com.renvatro.android.smartpanicsNG.domain.model.service;

import org.json.JSONException;
import org.json.JSONObject;

/** The service request the server created (row of /rest/search/sertecCreaDesdeSp). */
public class CreatedService {
    private String id;

    /** False when the row lacks "Id". */
    public boolean parseJson(JSONObject row) {
        try {
            id = row.getString("Id");
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public String getId() { return id; }
}
