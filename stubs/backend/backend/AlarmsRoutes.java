// Stand-in for the monitoring company's server: the alarm handler and the file uploads.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST /handler/SmartPanicsAlarmHandler stores each alarm or event packet of a registered phone
 * (collection "alarms") and answers whether the monitoring centre closed that alarm ("cerrada" on a
 * stored packet of the same phone and sequence); POST /rest/upload/new stores the file's record
 * (collection "uploads") and answers with the JSON array of its name; GET /rest/image/usuario/{account}/{user}
 * is the picture of a user whose phone row names one.
 */
public class AlarmsRoutes implements Routes {
    /** A 1x1 grey PNG: the user's picture (ImageUrlBuilder's URL) when the user has one. */
    private static final byte[] PICTURE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGOYMGECAANkAbHtuOatAAAAAElFTkSuQmCC");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern FILE_TYPE = Pattern.compile("filename=\"[^\"]*\"\\r?\\nContent-Type: ([^\\r\\n]*)");

    @Override
    public void register(BackendServer server) {
        Store store = server.store;
        server.on("POST", "/handler/SmartPanicsAlarmHandler", request -> {
            JsonObject user = server.requireUser(request);
            JsonObject packet = request.json();
            String imei = Store.value(packet, "imei");
            if (store.where("smartpaniccuenta", "Imei", imei).isEmpty()) {
                return Response.text(403, "Unknown device");
            }
            packet.add("CuentaId", user.get("CuentaId"));
            packet.addProperty("recibido", System.currentTimeMillis());
            boolean closed = false;
            for (JsonObject earlier : store.where("alarms", "imei", imei)) {
                closed |= String.valueOf(Store.value(earlier, "secuencia")).equals(Store.value(packet, "secuencia"))
                        && "true".equals(Store.value(earlier, "cerrada"));
            }
            JsonObject stored = store.insert("alarms", packet);
            return Response.json(LoginRoutes.object("success", true, "Id", stored.get(Store.ID), "cerrada", closed));
        });
        server.on("POST", "/rest/upload/new", request -> {
            JsonObject user = server.requireUser(request);
            Matcher name = FILE_NAME.matcher(request.body);
            if (!name.find() || name.group(1).isEmpty()) {
                return Response.text(400, "No file");
            }
            Matcher type = FILE_TYPE.matcher(request.body);
            store.insert("uploads", LoginRoutes.object("name", name.group(1), "mime", type.find() ? type.group(1) : "",
                    "search", request.param("search"), "path", request.param("path"), "imei", request.param("imei"),
                    "CuentaId", user.get("CuentaId"), "size", request.body.length()));
            JsonArray names = new JsonArray();
            names.add(name.group(1));
            return Response.json(names);
        });
        server.on("GET", "/rest/image/usuario/(\\d+)/(\\d+)", request -> {
            server.requireUser(request);
            for (JsonObject phone : store.where("smartpaniccuenta", "usu_iid", request.group(2))) {
                String picture = Store.value(phone, "usu_cimagen");
                if (picture != null && !picture.isEmpty() && request.group(1).equals(Store.value(phone, "usu_iidcuenta"))) {
                    return Response.bytes(PICTURE, "image/png");
                }
            }
            return Response.notFound();
        });
    }
}
