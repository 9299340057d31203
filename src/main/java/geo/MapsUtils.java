/*
 * Reads the polygon from the user config, with each point stored as latitude then longitude. The
 * position is tested with the Maps utility library using the geodesic model.
 */
package geo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.ArrayList;
import java.util.List;

/** The coverage area check: "V" when the position is inside the account's area (or within its accuracy of the edge), "I" outside. */
public class MapsUtils {

    public static String getGeofenceStatus(double latitude, double longitude, float accuracy) {
        List<double[]> coords = RenvaTroApplication.getUserConfig().getGeofence().getGeocercaCoords();
        // Fewer than three points cannot enclose an area, so a missing or incomplete polygon
        // counts as inside.
        if (coords == null || coords.size() < 3) {
            return "V";
        }
        List<LatLng> polygon = new ArrayList<>();
        for (double[] point : coords) {
            polygon.add(new LatLng(point[0], point[1]));
        }
        LatLng position = new LatLng(latitude, longitude);
        // The accuracy is the edge tolerance in metres. For example, a position 20 m outside the
        // edge with an accuracy of 30 still gives "V".
        return PolyUtil.containsLocation(position, polygon, true) || PolyUtil.isLocationOnEdge(position, polygon, true, accuracy) ? "V" : "I";
    }
}
