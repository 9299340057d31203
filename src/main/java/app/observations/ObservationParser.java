/*
 * Turns a JSON array string into AccountObservation objects, kept in array order.
 */
package app.observations;

import com.renvatro.android.smartpanicsNG.domain.awcc.AccountObservation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Reads an event's observations, a JSON array of {fecha, usuario, comentario}; never returns null. */
public class ObservationParser {

    public static List<AccountObservation> parse(String json) {
        List<AccountObservation> observations = new ArrayList<>();
        // Null, empty and blank input return the empty list without parsing.
        if (json == null || json.trim().isEmpty()) return observations;
        try {
            JSONArray rows = new JSONArray(json);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // optString gives an empty string for a missing key, so a row with absent fields
                // still produces an observation.
                observations.add(new AccountObservation(row.optString("fecha"), row.optString("usuario"), row.optString("comentario")));
            }
        } catch (JSONException e) {
            // Malformed JSON, or a row that is not an object, stops parsing; the rows read so far
            // are still returned.
            e.printStackTrace();
        }
        return observations;
    }
}
