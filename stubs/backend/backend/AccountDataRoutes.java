// Stand-in for the monitoring company's server: the account module screens (information, users, contacts, events, notifications, calls, medical data, schedules, tickets, event images, zones, panel).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The account's data by the app's URLs. Records keep the app's field names and "CuentaId"; the
 * server column names the app filters and sorts by are mapped onto them. Lists page on page/limit
 * (the app always sends start=0); filters take the operators :NOT, :LIKENOT and :ISNOTNULLOREMPTYTRIM.
 */
public class AccountDataRoutes implements Routes {


    @Override
    public void register(BackendServer server) {
        Store store = server.store;
        server.on("GET", "/rest/cuenta/(\\d+)", request -> {
            server.requireUser(request);
            JsonObject account = store.get("cuenta", request.group(1));
            return account == null ? Response.notFound() : Response.json(account);
        });
        server.on("GET", "/rest/cuenta/(\\d+)/(Usuario|Telefono|MedicalInfo|Horario|HorarioAlternativo)", request -> {
            server.requireUser(request);
            String collection = map("usuario", "usuarioscuenta", "telefono", "telefonoscuenta", "medicalinfo", "infomedica",
                    "horario", "horarios", "horarioalternativo", "horariosalternativos").get(request.group(2).toLowerCase());
            JsonObject page = search(request, store.where(collection, "CuentaId", request.group(1)), map());
            return Response.json(page.get("rows"));
        });
        server.on("GET", "/rest/search/ReporteHistorico", request -> events(server, request));
        server.on("GET", "/rest/search/smsqueue", request -> list(server, request, "smsqueue",
                "cue_iid", "CuentaId", "que_nEstado", "estado", "que_tfechahora", "fecha"));
        server.on("GET", "/rest/search/SmartMailProgramCuenta", request -> list(server, request, "mailprogram", "cue_iid", "CuentaId"));
        server.on("GET", "/rest/search/p_recepcion", request -> list(server, request, "llamadas",
                "rec_iidcuenta", "CuentaId", "rec_nestado", "estado"));
        server.on("GET", "/rest/search/p_grabacion_audio", request -> {
            server.requireUser(request);
            JsonObject page = search(request, store.all("grabaciones"), map("gra_iidcuenta", "CuentaId"));
            for (JsonElement row : page.getAsJsonArray("rows")) {
                JsonObject call = row.getAsJsonObject();
                call.addProperty("archivoURL", server.baseUrl() + "/grabaciones/" + Store.value(call, "archivo"));
            }
            return Response.json(page);
        });
        server.on("GET", "/grabaciones/(.+)", request -> store.where("grabaciones", "archivo", request.group(1)).isEmpty()
                ? Response.notFound() : Response.bytes(silence(), "audio/wav"));
        server.on("GET", "/rest/t_medicos/?", request -> list(server, request, "medicos"));
        server.on("GET", "/rest/search/ServTec", request -> list(server, request, "servtec",
                "stc_iid_cuenta", "CuentaId", "stc_dfecha_modificacion", "fechaModificacion"));
        server.on("GET", "/rest/search/AWCC_ImagenesDeEventos", request -> {
            server.requireUser(request);
            return Response.json(search(request, store.where("imageneseventos", "CuentaId", request.param("cue_iid")), map()));
        });
        server.on("GET", "/rest/upload/get", request -> eventImage(server, request));
        server.on("GET", "/rest/zona/?", request -> list(server, request, "zonas",
                "zon_iidcuenta", "CuentaId", "zon_ccodigo", "codigo", "orderCodigo", "codigo"));
        server.on("GET", "/rest/panel/?", request -> list(server, request, "paneles", "pan_iidcuenta", "CuentaId"));
        server.on("GET", "/rest/t_paneles/?", request -> list(server, request, "tiposdepanel"));
    }

    private static Response list(BackendServer server, Request request, String collection, String... names) {
        server.requireUser(request);
        return Response.json(search(request, server.store.all(collection), map(names)));
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> names = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            names.put(pairs[i].toLowerCase(), pairs[i + 1]);
        }
        return names;
    }

    /** {"total","rows"} of the rows that pass the request's filter, in its sort order, cut to its page. */
    static JsonObject search(Request request, List<JsonObject> rows, Map<String, String> names) {
        List<JsonObject> kept = new ArrayList<>();
        for (JsonObject row : rows) {
            if (passes(row, request.param("filter"), names)) {
                kept.add(row);
            }
        }
        return Store.page(kept, null, rename(request.param("sort"), names), request.intParam("page"), null, request.intParam("limit"));
    }

    private static String rename(String rules, Map<String, String> names) {
        if (rules == null || rules.isEmpty()) {
            return rules;
        }
        JsonArray array = JsonParser.parseString(rules).getAsJsonArray();
        array.remove(JsonNull.INSTANCE); // a trailing comma ("[{…},]", groups' events) reads as a null rule
        for (JsonElement element : array) {
            JsonObject rule = element.getAsJsonObject();
            rule.addProperty("property", column(rule.get("property").getAsString(), names));
        }
        return array.toString();
    }

    /** The record field behind a server column ("o2.rec_iidcuenta" → "CuentaId"). */
    private static String column(String property, Map<String, String> names) {
        String bare = property.substring(property.indexOf('.') + 1);
        return names.getOrDefault(bare.toLowerCase(), bare);
    }

    private static boolean passes(JsonObject row, String filter, Map<String, String> names) {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        for (JsonElement element : JsonParser.parseString(filter).getAsJsonArray()) {
            JsonObject rule = element.getAsJsonObject();
            String[] parts = rule.get("property").getAsString().split(":");
            JsonElement wanted = rule.get("value");
            String value = wanted == null || wanted.isJsonNull() ? "" : wanted.getAsString();
            String actual = Store.value(row, column(parts[0], names));
            String op = parts.length > 1 ? parts[1].toUpperCase() : "";
            boolean ok;
            if (op.equals("NOT")) {
                ok = actual == null || !Arrays.asList(value.split(",")).contains(actual);
            } else if (op.equals("LIKENOT")) {
                ok = actual == null || !actual.toLowerCase().contains(value.toLowerCase());
            } else if (op.equals("ISNOTNULLOREMPTYTRIM")) {
                ok = actual != null && !actual.trim().isEmpty();
            } else {
                ok = value.equals(actual);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * The account's events: the date range (FechaDesde day, FechaHasta moment), the month table
     * (table=p_recepcionYYYYMM), Alertas (alerta 0/1), Tipos (tipo in the list), newest first.
     */
    private static Response events(BackendServer server, Request request) {
        server.requireUser(request);
        String from = request.param("FechaDesde");
        String to = request.param("FechaHasta");
        String table = request.param("table");
        String alert = request.param("Alertas");
        String types = request.param("Tipos");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : server.store.where("recepcion", "CuentaId", request.param("Cuentas"))) {
            LocalDateTime when = LocalDateTime.parse(Store.value(row, "fechaHora"));
            boolean ok = (from == null || from.isEmpty() || !when.isBefore(LocalDateTime.parse(GroupsRoutes.date(from))))
                    && (to == null || to.isEmpty() || !when.isAfter(LocalDateTime.parse(GroupsRoutes.date(to))))
                    && (table == null || table.equals(String.format("p_recepcion%04d%02d", when.getYear(), when.getMonthValue())))
                    && (alert == null || alert.equals(Store.value(row, "alerta")))
                    && (types == null || types.isEmpty() || Arrays.asList(types.split(",")).contains(Store.value(row, "tipo")));
            if (ok) {
                rows.add(row);
            }
        }
        return Response.json(search(request, rows, map("rec_tfechahora", "fechaHora")));
    }

    /** An event's picture: Path "video\<carpeta>", filename "<archivo>.jpg"; a JPEG drawn in the event's colour. */
    private static Response eventImage(BackendServer server, Request request) throws Exception {
        server.requireUser(request);
        String path = String.valueOf(request.param("Path"));
        String folder = path.startsWith("video\\") ? path.substring(6) : null;
        for (JsonObject row : server.store.where("imageneseventos", "carpeta", folder)) {
            if ((Store.value(row, "archivo") + ".jpg").equals(request.param("filename"))) {
                BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D graphics = image.createGraphics();
                graphics.setColor(new Color(Integer.parseInt(Store.value(row, "backgroundColor"))));
                graphics.fillRect(0, 0, 160, 120);
                graphics.dispose();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", jpeg);
                return Response.bytes(jpeg.toByteArray(), "image/jpeg");
            }
        }
        return Response.notFound();
    }

    /** Half a second of silence as a WAV file (8 kHz, 8 bit, mono). */
    private static byte[] silence() {
        int samples = 4000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        while (wav.hasRemaining()) {
            wav.put((byte) 128);
        }
        return wav.array();
    }
}
