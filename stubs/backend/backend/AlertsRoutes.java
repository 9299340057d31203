// Stand-in for the monitoring company's server (alert parameters) and for the maps web service (place search, directions).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.Locale;

/**
 * GET /rest/search/parametros pages the server parameters ("parametros": codigo, iValor). The
 * maps web service answers from the stored places ("places": name, lat, lng): suggestions whose
 * name holds the typed text, a place's position, the address of the places within 200 m of a
 * point, and driving estimates computed from the coordinates (great-circle distance, at 40 km/h).
 */
public class AlertsRoutes implements Routes {
    static final double KMH = 40, NEAR_KM = 0.2;

    @Override
    public void register(BackendServer server) {
        Store store = server.store;
        server.on("GET", "/rest/search/parametros", request -> {
            server.requireUser(request);
            return Response.json(request.page(store, "parametros"));
        });
        // No key parameter is read, and an empty or missing input gives ZERO_RESULTS, whereas the
        // Places autocomplete service refuses a request without a key.
        server.on("GET", "/maps/api/place/autocomplete/json", request -> {
            JsonArray predictions = new JsonArray();
            String input = plain(request.param("input"));
            for (JsonObject place : store.all("places")) {
                if (!input.isEmpty() && plain(Store.value(place, "name")).contains(input)) {
                    predictions.add(LoginRoutes.object("place_id", Store.value(place, Store.ID), "description", Store.value(place, "name")));
                }
            }
            return Response.json(LoginRoutes.object("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK", "predictions", predictions));
        });
        server.on("GET", "/maps/api/place/details/json", request -> {
            JsonObject place = store.get("places", request.param("place_id"));
            if (place == null) {
                return Response.json(LoginRoutes.object("status", "NOT_FOUND"));
            }
            JsonObject location = LoginRoutes.object("lat", place.get("lat"), "lng", place.get("lng"));
            return Response.json(LoginRoutes.object("status", "OK", "result",
                    LoginRoutes.object("name", place.get("name"), "geometry", LoginRoutes.object("location", location))));
        });
        // Only stored places within 200 m come back, each carrying formatted_address alone; the
        // Geocoding service returns the nearest addresses with geometry, place_id and address
        // components.
        server.on("GET", "/maps/api/geocode/json", request -> {
            String[] at = request.param("latlng").split(",");
            JsonArray results = new JsonArray();
            for (JsonObject place : store.all("places")) {
                if (EnvironmentRoutes.km(Double.parseDouble(at[0]), Double.parseDouble(at[1]), place.get("lat").getAsDouble(), place.get("lng").getAsDouble()) <= NEAR_KM) {
                    results.add(LoginRoutes.object("formatted_address", place.get("name")));
                }
            }
            return Response.json(LoginRoutes.object("status", results.size() == 0 ? "ZERO_RESULTS" : "OK", "results", results));
        });
        // Origin and destination must be "lat,lng" here, because an address text fails to parse
        // and ends in a 400 reply; the Directions service accepts addresses and returns steps and
        // polylines as well.
        server.on("GET", "/maps/api/directions/json", request -> {
            String[] from = request.param("origin").split(","), to = request.param("destination").split(",");
            double km = EnvironmentRoutes.km(Double.parseDouble(from[0]), Double.parseDouble(from[1]), Double.parseDouble(to[0]), Double.parseDouble(to[1]));
            long metres = Math.round(km * 1000), seconds = Math.round(km / KMH * 3600);
            JsonObject leg = LoginRoutes.object(
                    "distance", LoginRoutes.object("value", metres, "text", String.format(Locale.US, "%.1f km", km)),
                    "duration", LoginRoutes.object("value", seconds, "text", seconds >= 3600
                            ? (seconds / 3600) + " h " + (seconds % 3600 / 60) + " min" : Math.max(1, Math.round(seconds / 60.0)) + " min"));
            JsonArray legs = new JsonArray();
            legs.add(leg);
            JsonArray routes = new JsonArray();
            routes.add(LoginRoutes.object("legs", legs));
            return Response.json(LoginRoutes.object("status", "OK", "routes", routes));
        });
    }

    /** Lower case without accents, so "plaza de mayo" finds "Plaza de Mayo". */
    private static String plain(String text) {
        return text == null ? "" : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }
}
