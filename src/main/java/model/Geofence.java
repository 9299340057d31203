/*
 * Turns a geofence row from the server into fields with parseJson, and builds the PUT bodies back
 * from them. Whether Path or a centre and radius is read depends on Type: "polygon" reads Path,
 * and any other value is read as a circle. A device geofence also reads Imei and Enabled, which a
 * pet's skips. The two body builders share the common keys and each adds only its own shape's
 * keys.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geofence (row of /rest/smarttrackgeofense/): a "polygon" with a path, or a circle with a centre
 * and a radius in metres. A device's geofence carries its phone's Imei and an Enabled flag (0/1); a
 * pet's is bound to the account (cuentaId) and always enabled.
 */
public class Geofence {
    /**
     * path and imei start as "", so a circle or a pet geofence still sends those keys with empty
     * text.
     */
    private String id, nombre, geoType, type, path = "", imei = "";
    private double latitud, longitud;
    private long radio;
    /**
     * Starts at 1, and parseJson only overwrites it for a device geofence, so a pet's geofence
     * stays enabled.
     */
    private int enabled = 1;

    /** False when a key the kind of geofence needs is missing. */
    public boolean parseJson(JSONObject row, boolean isPet) {
        // Returns false at the first missing or wrongly typed key, and the fields read before it
        // keep their new values. A caller should drop the object on false.
        try {
            id = row.getString("Id");
            nombre = row.getString("Nombre");
            type = row.getString("Type");
            // optString gives "" for a missing GeoType instead of failing, so only the other keys
            // decide the result.
            geoType = row.optString("GeoType");
            if (type.equals("polygon")) {
                path = row.getString("Path");
            } else {
                latitud = row.getDouble("Latitud");
                longitud = row.getDouble("Longitud");
                radio = row.getLong("Radio");
            }
            if (!isPet) {
                enabled = row.getInt("Enabled");
                imei = row.getString("Imei");
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** Body of the PUT of a circle. */
    public JSONObject toJson() {
        JSONObject body = common();
        try {
            // Builds the circle body on top of the common keys. A failing put leaves the body with
            // the keys added before it.
            body.put("Latitud", latitud).put("Longitud", longitud).put("Radio", radio);
        } catch (JSONException ignored) {
        }
        return body;
    }

    /** Body of the PUT of a polygon. */
    public JSONObject toJsonPolygon() {
        JSONObject body = common();
        try {
            // Adds only Path, so the centre and radius of this object are not sent.
            body.put("Path", path);
        } catch (JSONException ignored) {
        }
        return body;
    }

    /**
     * Holds the keys both PUT bodies carry. For a pet geofence Imei is sent as "" and Enabled as
     * 1.
     */
    private JSONObject common() {
        JSONObject body = new JSONObject();
        try {
            body.put("Id", id).put("Nombre", nombre).put("GeoType", geoType).put("Type", type)
                    .put("Enabled", enabled).put("Imei", imei);
        } catch (JSONException ignored) {
        }
        return body;
    }

    public String getId() { return id; }
    public String getNombre() { return nombre; }
    public String getGeoType() { return geoType; }
    public String getType() { return type; }
    public String getPath() { return path; }
    public double getLatitud() { return latitud; }
    public double getLongitud() { return longitud; }
    public long getRadio() { return radio; }
    public int getEnabled() { return enabled; }
    public void setEnabled(int enabled) { this.enabled = enabled; }
    public String getImei() { return imei; }
}
