// Stand-in for the monitoring company's server: the MY ENVIRONMENT endpoints (nearby events, their media, likes and reports, group members).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Nearby events ("envEvents") around the asking phone's last position, newest first; their media
 * ("envMedia"); the likes and reports users send ("envInformed"); the account's phones of a group
 * ("smartpaniccuenta", every column present); and the pictures the app downloads (a file the store
 * holds under the name, such as an uploaded photo, else a picture drawn from the name).
 */
public class EnvironmentRoutes implements Routes {

    /** Events farther than this from the phone's last reported position are not nearby. */
    static final double RADIUS_KM = 20;
    static final String[] PHONE_COLUMNS = {"Imei", "usu_cimagen", "Telefono", "tel_cnombre", "rec_tfechahora", "Config", "gps_rLatitud", "gps_rLongitud"};

    @Override
    public void register(BackendServer server) {
        Store store = server.store;
        server.on("GET", "/Rest/eventosinformados/?", request -> Response.json(request.page(store, "envInformed")));
        server.on("POST", "/Rest/eventosinformados/?", request -> {
            server.requireUser(request);
            JsonObject body = numbers(request.json());
            if (store.where("envEvents", "recIid", Store.value(body, "evi_iRecId")).isEmpty()) {
                return Response.text(400, "Unknown event");
            }
            return Response.json(store.insert("envInformed", body));
        });
        server.on("PUT", "/Rest/eventosinformados/(\\d+)", request -> {
            server.requireUser(request);
            JsonObject row = store.update("envInformed", request.group(1), numbers(request.json()));
            return row == null ? Response.notFound() : Response.json(LoginRoutes.object("success", true, "data", row));
        });
        server.on("GET", "/rest/search/getEventosMiEntorno", request -> {
            server.requireUser(request);
            List<JsonObject> phone = store.where("smartpaniccuenta", "Imei", request.param("imei"));
            String lat = phone.isEmpty() ? null : Store.value(phone.get(0), "gps_rLatitud");
            List<JsonObject> near = new ArrayList<>();
            for (JsonObject event : store.all("envEvents")) {
                if (lat == null || lat.isEmpty() || km(Double.parseDouble(lat), Double.parseDouble(Store.value(phone.get(0), "gps_rLongitud")),
                        Double.parseDouble(Store.value(event, "gpsLatitud")), Double.parseDouble(Store.value(event, "gpsLongitud"))) <= RADIUS_KM) {
                    near.add(event);
                }
            }
            near.sort((a, b) -> Store.value(b, "recFechaHora").compareTo(Store.value(a, "recFechaHora")));
            return Response.json(request.page(near));
        });
        server.on("GET", "/rest/search/getMultimediaMiEntorno", request -> {
            server.requireUser(request);
            JsonArray rows = new JsonArray();
            for (JsonObject media : store.where("envMedia", "recIid", request.param("rec_iid"))) {
                rows.add(LoginRoutes.object("type", Store.value(media, "type"), "url", server.baseUrl() + "/gallery/" + Store.value(media, "file")));
            }
            return Response.json(LoginRoutes.object("total", rows.size(), "rows", rows));
        });
        server.on("GET", "/rest/search/smartpaniccuenta", request -> {
            server.requireUser(request);
            List<JsonObject> phones = store.all("smartpaniccuenta");
            for (JsonObject phone : phones) {
                for (String column : PHONE_COLUMNS) {
                    if (!phone.has(column)) {
                        phone.addProperty(column, "");
                    }
                }
            }
            return Response.json(request.page(phones));
        });
        server.on("GET", "/gallery/([^/]+)", request -> {
            String name = request.group(1);
            boolean known = !store.where("smartpaniccuenta", "usu_cimagen", name).isEmpty() || !store.where("envMedia", "file", name).isEmpty()
                    || !store.where("dispositivomovil", "photo", name).isEmpty();
            if (known && store.file(name) != null) {
                return Response.file(name, store.file(name));
            }
            return known && name.matches("(?i).+\\.(png|jpe?g)") ? image(name) : Response.notFound();
        });
        server.on("GET", "/handler/getImage", request -> {
            String path = request.param("u");
            String code = path == null ? "" : path.replaceFirst("^/images/codala/(.*)\\.png$", "$1");
            return store.where("envEvents", "recAlarma", code).isEmpty() ? Response.notFound() : image(code + ".png");
        });
    }

    /** The evi_i* values kept as numbers (blank → null), as the server's integer columns keep them. */
    private static JsonObject numbers(JsonObject body) {
        for (Map.Entry<String, JsonElement> entry : body.deepCopy().entrySet()) {
            String text = Store.value(body, entry.getKey());
            if (entry.getKey().startsWith("evi_i") && text != null) {
                body.add(entry.getKey(), text.matches("-?\\d+") ? new JsonPrimitive(Long.parseLong(text)) : JsonNull.INSTANCE);
            }
        }
        return body;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A small PNG picture of one colour (from the name), whatever picture format the name says. */
    private static Response image(String name) throws Exception {
        int size = 64, rgb = name.hashCode() & 0xFFFFFF;
        byte[] raw = new byte[size * (1 + 3 * size)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0;
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 2, 0, 0, 0}).array());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(data)) {
            deflate.write(raw);
        }
        chunk(out, "IDAT", data.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return Response.bytes(out.toByteArray(), "image/png");
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
