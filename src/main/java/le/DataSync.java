/*
 * Replaces the stored geofence rows with the server's. The phone's geofences are re-registered
 * only when the parsed list differs from the stored one.
 */
package le;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import ah.GeofenceHelper;
import model.Geofence;

/**
 * Section 3: the geofences of this phone, kept as rows under "GEOFENCES"; when they changed, the
 * phone's registrations follow them (none left: removed).
 */
public class DataSync extends SectionSync {

    public DataSync() {
        super("/rest/smartpanic/geofences", 3);
    }

    @Override
    void store(JSONObject reply) throws Exception {
        // Read before the rows are overwritten below, since the comparison needs the previous
        // list.
        ArrayList<Geofence> old = zones(new JSONArray(RenvaTroApplication.getSession().getSyncedRows("GEOFENCES")));
        ArrayList<Geofence> zones = zones(reply.getJSONArray("rows"));
        RenvaTroApplication.getSession().setSyncedRows("GEOFENCES", reply.getJSONArray("rows").toString());
        // An empty new list removes all registrations; any other change registers the new list.
        if (GeofenceHelper.companion.isGeofenceListChanged(old, zones)) {
            GeofenceHelper helper = new GeofenceHelper(RenvaTroApplication.getInstance());
            if (zones.isEmpty()) {
                helper.removeGeofences();
            } else {
                helper.addGeofences(zones);
            }
        }
    }

    /**
     * Skips rows that Geofence.parseJson rejects, so a bad row shrinks the list instead of failing
     * the sync.
     */
    private static ArrayList<Geofence> zones(JSONArray rows) throws Exception {
        ArrayList<Geofence> zones = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            Geofence zone = new Geofence();
            if (zone.parseJson(rows.getJSONObject(i), false)) {
                zones.add(zone);
            }
        }
        return zones;
    }
}
