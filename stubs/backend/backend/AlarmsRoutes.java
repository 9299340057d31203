// Stand-in for the monitoring company's server: the alarm handler and the file uploads.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST /handler/SmartPanicsAlarmHandler stores each alarm or event packet of a registered phone
 * (collection "alarms") and answers whether the monitoring centre closed that alarm ("cerrada" on a
 * stored packet of the same phone and sequence); an "I am here" alert also becomes an event of the
 * sender's group ("iamhere") naming the files uploaded with it. POST /rest/upload/new holds the
 * file's bytes under its name, stores its record (collection "uploads") and answers with the JSON
 * array of its name; GET /rest/image/usuario/{account}/{user} is the file held under the picture
 * name of that user's phone row.
 */
public class AlarmsRoutes implements Routes {
    /** The alert code of "I am here" (the widget's button sends it). */
    private static final String I_AM_HERE = "SPEA";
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
            if (I_AM_HERE.equals(Store.value(packet, "codigo"))) {
                iAmHere(store, user, packet);
            }
            return Response.json(LoginRoutes.object("success", true, "Id", stored.get(Store.ID), "cerrada", closed));
        });
        server.on("POST", "/rest/upload/new", request -> {
            JsonObject user = server.requireUser(request);
            Matcher name = FILE_NAME.matcher(request.body);
            if (!name.find() || name.group(1).isEmpty()) {
                return Response.text(400, "No file");
            }
            Matcher type = FILE_TYPE.matcher(request.body);
            byte[] data = fileBytes(request.raw);
            store.putFile(name.group(1), data);
            store.insert("uploads", LoginRoutes.object("name", name.group(1), "mime", type.find() ? type.group(1) : "",
                    "search", request.param("search"), "path", request.param("path"), "imei", request.param("imei"),
                    "CuentaId", user.get("CuentaId"), "size", data.length));
            JsonArray names = new JsonArray();
            names.add(name.group(1));
            return Response.json(names);
        });
        server.on("GET", "/rest/image/usuario/(\\d+)/(\\d+)", request -> {
            server.requireUser(request);
            for (JsonObject phone : store.where("smartpaniccuenta", "usu_iid", request.group(2))) {
                String picture = Store.value(phone, "usu_cimagen");
                if (request.group(1).equals(Store.value(phone, "usu_iidcuenta")) && store.file(picture) != null) {
                    return Response.file(picture, store.file(picture));
                }
            }
            return Response.notFound();
        });
    }

    /** The multipart body's file: the bytes after its part's headers, up to the next boundary (the body's first line). */
    private static byte[] fileBytes(byte[] raw) {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf("filename=\"")) + 4;
        int end = text.indexOf("\r\n" + text.substring(0, Math.max(0, text.indexOf("\r\n"))), start);
        return Arrays.copyOfRange(raw, start, end < start ? raw.length : end);
    }

    /** The event of an "I am here" alert, for the sender's group, with the files uploaded with it. */
    private static void iAmHere(Store store, JsonObject user, JsonObject packet) {
        JsonObject event = store.insert("iamhere", LoginRoutes.object("GrupoId", user.get("GrupoId"),
                "recIidcuenta", Store.value(user, "CuentaId"), "recIusuario", Store.value(user, Store.ID),
                "title", user.get("name"), "usuarioCnombre", user.get("name"), "message", packet.get("mensaje"), "mensaje", packet.get("mensaje"),
                "date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")),
                "latitud", packet.get("latitud"), "longitud", packet.get("longitud"), "precision", packet.get("precision")));
        String id = Store.value(event, Store.ID);
        String imei = Store.value(packet, "imei");
        store.update("iamhere", id, LoginRoutes.object("eventId", id, "audios", attachments(store, id, imei, Store.value(packet, "audio")),
                "videos", attachments(store, id, imei, Store.value(packet, "video")),
                "imagenes", attachments(store, id, imei, Store.value(packet, "foto"))));
    }

    /**
     * The event's paths of the files a packet names ("a/b"): the phone uploads each as "{imei}_{name}",
     * a photo with its extension added ("{imei}_{name}.jpg"); names it did not upload are left out.
     */
    private static JsonArray attachments(Store store, String event, String imei, String names) {
        JsonArray paths = new JsonArray();
        for (String name : names == null ? new String[0] : names.split("/")) {
            for (JsonObject upload : store.all("uploads")) {
                String file = Store.value(upload, "name");
                if (!name.isEmpty() && (file.equals(imei + "_" + name) || file.startsWith(imei + "_" + name + "."))) {
                    paths.add("/Gallery/EstoyAqui/" + event + "/" + file);
                    break;
                }
            }
        }
        return paths;
    }
}
