/*
 * Builds the directions URL once in the constructor and sends it only when execute is called.
 * estimate turns the reply into a listener call.
 */
package geo;

import org.json.JSONObject;

import java.util.Locale;

import rest.ResponseCallback;
import rest.RestRequest;

/**
 * Driving estimate between two points from the maps web service (directions): the first leg's
 * distance and duration. Status 0 = OK, 1 = the service found no route, -1 = no answer.
 */
public class RouteRequest {
    private final RestRequest request;

    public RouteRequest(RouteListener listener, double originLat, double originLng, double destinationLat, double destinationLng) {
        String url = PlaceSearch.serviceUrl() + "/maps/api/directions/json?origin=" + point(originLat, originLng)
                + "&destination=" + point(destinationLat, destinationLng) + "&mode=driving";
        request = new RestRequest(url, null, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String body) {
                estimate(listener, success, body);
            }
        });
    }

    /**
     * Status 1 covers a failed request whose body is still JSON and any status other than OK,
     * ZERO_RESULTS included. A body that is not JSON, or a reply missing routes, legs or a
     * distance field, lands in the catch as -1.
     */
    private static void estimate(RouteListener listener, boolean success, String body) {
        try {
            JSONObject reply = new JSONObject(body);
            if (!success || !"OK".equals(reply.optString("status"))) {
                listener.onEstimateResult(1, -1, "", -1, null);
                return;
            }
            JSONObject leg = reply.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
            JSONObject distance = leg.getJSONObject("distance");
            JSONObject duration = leg.getJSONObject("duration");
            // Only the first route's first leg is read, and a missing duration text is passed as
            // null.
            listener.onEstimateResult(0, distance.getLong("value"), distance.getString("text"),
                    duration.getLong("value"), duration.optString("text", null));
        } catch (Exception e) {
            listener.onEstimateResult(-1, -1, "", -1, null);
        }
    }

    private static String point(double lat, double lng) {
        // Locale.US keeps the decimal separator a dot on any device: 40.4168, -3.7038 gives
        // 40.416800,-3.703800.
        return String.format(Locale.US, "%.6f,%.6f", lat, lng);
    }

    public void execute() { request.execute(); }

    public void cancel() { request.cancel(); }
}
