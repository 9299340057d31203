// Stand-in for the monitoring company's server: groups and vehicles (members, devices, events, positions, geofences, photos).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A group's phone ("smartpaniccuenta" row, /Rest/SmartPanic/{Id}) with its Config, the account's
 * vehicles ("dispositivomovil"), positions ("posiciones"), geofences ("smarttrackgeofense") and the
 * push queue. The phones' list, the events, the pictures and the user photo link are
 * EnvironmentRoutes', AccountDataRoutes' and UserPictureRoutes' routes.
 */
public class GroupsRoutes implements Routes {

    private static final String DATE = "yyyy-MM-dd'T'HH:mm:ss";

    @Override
    public void register(BackendServer server) {
        Store store = server.store;
        server.on("GET", "/rest/smartpanic/(\\d+)", request -> {
            server.requireUser(request);
            return found(store.get("smartpaniccuenta", request.group(1)));
        });
        server.on("PUT", "/rest/smartpanic/(\\d+)", request -> {
            server.requireUser(request);
            JsonObject changes = request.json();
            changes.remove("Name");
            return found(store.update("smartpaniccuenta", request.group(1), changes));
        });
        server.on("GET", "/rest/dispositivomovil/?", request -> {
            JsonObject user = server.requireUser(request);
            return Response.json(request.page(store.where("dispositivomovil", "ClienteId", Store.value(user, "CuentaId"))));
        });
        server.on("GET", "/rest/dispositivomovil/(\\d+)", request -> {
            server.requireUser(request);
            return found(store.get("dispositivomovil", request.group(1)));
        });
        server.on("PUT", "/rest/dispositivomovil/(\\d+)", request -> {
            server.requireUser(request);
            return found(store.update("dispositivomovil", request.group(1), request.json()));
        });
        server.on("GET", "/rest/search/smarttrackposicion", request -> {
            server.requireUser(request);
            List<JsonObject> rows = within(store.all("posiciones"), "gps_tfechahora", request.param("FechaDesde"), request.param("FechaHasta"));
            return Response.json(request.page(rows));
        });
        server.on("GET", "/rest/smarttrackgeofense/?", request -> {
            server.requireUser(request);
            return Response.json(geofences(store, request));
        });
        server.on("POST", "/rest/smarttrackgeofense/?", request -> {
            server.requireUser(request);
            JsonObject body = request.json();
            body.remove(Store.ID);
            return Response.json(store.insert("smarttrackgeofense", body));
        });
        server.on("PUT", "/rest/smarttrackgeofense/(\\d+)", request -> {
            server.requireUser(request);
            return found(store.update("smarttrackgeofense", request.group(1), request.json()));
        });
        server.on("DELETE", "/rest/smarttrackgeofense/(\\d+)", request -> {
            server.requireUser(request);
            return store.delete("smarttrackgeofense", request.group(1)) ? Response.json(LoginRoutes.object("success", true)) : Response.notFound();
        });
        server.on("POST", "/rest/p_push_queue/?", request -> {
            server.requireUser(request);
            return Response.json(store.insert("p_push_queue", request.json()));
        });
    }

    private static Response found(JsonObject row) {
        return row == null ? Response.notFound() : Response.json(row);
    }

    /** Rows whose date property lies between the two dates (either may be missing). */
    private static List<JsonObject> within(List<JsonObject> rows, String property, String from, String to) {
        String low = from == null ? null : date(from), high = to == null ? null : date(to);
        List<JsonObject> kept = new ArrayList<>();
        for (JsonObject row : rows) {
            String value = Store.value(row, property);
            if (value != null && (low == null || value.compareTo(low) >= 0) && (high == null || value.compareTo(high) <= 0)) {
                kept.add(row);
            }
        }
        return kept;
    }

    /** A date as the app sends it ("yyyy-MM-dd" or "MM-dd-yyyy", with or without " HH:mm:ss") in the stored form. */
    static String date(String text) {
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "MM-dd-yyyy HH:mm:ss", "yyyy-MM-dd", "MM-dd-yyyy"}) {
            try {
                SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
                in.setLenient(false);
                return new SimpleDateFormat(DATE, Locale.US).format(in.parse(text.trim()));
            } catch (ParseException next) {
                // try the next form
            }
        }
        throw new IllegalArgumentException("Bad date " + text);
    }

    /** The geofences the filter keeps; a "property:LIKENOT" rule drops rows whose property contains the value. */
    private static JsonObject geofences(Store store, Request request) {
        List<JsonObject> rows = store.all("smarttrackgeofense");
        JsonArray plain = new JsonArray();
        String filter = request.param("filter");
        if (filter != null) {
            for (JsonElement element : JsonParser.parseString(filter).getAsJsonArray()) {
                JsonObject rule = element.getAsJsonObject();
                String property = rule.get("property").getAsString();
                if (property.endsWith(":LIKENOT")) {
                    String field = property.substring(0, property.length() - ":LIKENOT".length());
                    rows.removeIf(row -> String.valueOf(Store.value(row, field)).contains(rule.get("value").getAsString()));
                } else {
                    plain.add(rule);
                }
            }
        }
        return Store.page(rows, plain.toString(), request.param("sort"), request.intParam("page"), request.intParam("start"), request.intParam("limit"));
    }
}
