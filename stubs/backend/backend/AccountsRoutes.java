// Stand-in for the monitoring company's server: the dealer's accounts (AWCC), their modules, remote commands and cameras.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The AWCC token (from the login's modules) names the dealer whose accounts are listed; the session
 * token names the user, whose dealer's account modules are returned. Commands sent are recorded with
 * state "1" (pending), the time and the sending user. A command's icon is the file held under the name
 * its config gives.
 */
public class AccountsRoutes implements Routes {

    @Override
    public void register(BackendServer server) {
        Store store = server.store;
        server.on("GET", "/rest/search/cuentaByDealerAwcc", request -> {
            JsonObject dealerAccount = null;
            for (JsonObject account : store.all("accounts")) {
                JsonObject modules = account.getAsJsonObject("modules");
                if (modules != null && request.token() != null && request.token().equals(Store.value(modules, "awccToken"))) {
                    dealerAccount = account;
                }
            }
            if (dealerAccount == null) {
                throw new Response.Failure(Response.text(401, "Invalid AWCC token"));
            }
            List<JsonObject> rows = filter(store.where("awccAccounts", "DealerId", Store.value(dealerAccount, "DealerId")), request.param("filter"));
            return Response.json(Store.page(rows, null, request.param("sort"), request.intParam("page"), request.intParam("start"), request.intParam("limit")));
        });
        server.on("GET", "/Rest/Security/Modules/11/Security", request -> {
            JsonObject account = store.get("accounts", Store.value(server.requireUser(request), "CuentaId"));
            JsonArray modules = new JsonArray();
            for (JsonObject module : store.where("awccModules", "DealerId", account == null ? null : Store.value(account, "DealerId"))) {
                modules.add(module);
            }
            JsonObject reply = new JsonObject();
            reply.add("modules", modules);
            return Response.json(reply);
        });
        server.on("GET", "/Rest/Cuenta/(\\d+)/Comando", request -> {
            server.requireUser(request);
            JsonArray panels = new JsonArray();
            List<JsonObject> commands = store.where("commands", "CuentaId", request.group(1));
            if (!commands.isEmpty()) {
                JsonObject panel = new JsonObject();
                panel.addProperty("CuentaId", request.group(1));
                panel.add("comandoList", toArray(commands));
                panels.add(panel);
            }
            return Response.json(panels);
        });
        server.on("GET", "/Rest/Cuenta/(\\d+)/ComandoEnviado", request -> {
            server.requireUser(request);
            return Response.json(request.page(store.where("sentCommands", "CuentaId", request.group(1))).get("rows"));
        });
        server.on("POST", "/Rest/Cuenta/(\\d+)/ComandoEnviado", request -> {
            JsonObject user = server.requireUser(request);
            String commandId = Store.value(request.json(), "ComandoId");
            JsonObject command = null;
            for (JsonObject candidate : store.where("commands", "CuentaId", request.group(1))) {
                if (candidate.has("id") && candidate.get("id").getAsString().equals(commandId)) {
                    command = candidate;
                }
            }
            if (command == null) {
                return Response.text(404, "No such command for this account");
            }
            Date now = new Date();
            JsonObject sent = LoginRoutes.object("CuentaId", request.group(1), "ComandoId", commandId,
                    "fechaHora", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(now),
                    "cmd_tfechahora", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(now),
                    "cmdCObservaciones", command.get("name"), "cmdNEstado", "1", "username", user.get("name"));
            return Response.json(store.insert("sentCommands", sent));
        });
        server.on("GET", "/Comandos/(.+)", request -> {
            for (JsonObject command : store.all("commands")) {
                if (Store.value(command, "config").contains("\"" + request.group(1) + "\"")) {
                    return Response.file(request.group(1), store.file(request.group(1)));
                }
            }
            return Response.notFound();
        });
        server.on("GET", "/Rest/Cuenta/(\\d+)/Video", request -> {
            server.requireUser(request);
            return Response.json(toArray(store.where("videoDevices", "CuentaId", request.group(1))));
        });
    }

    private static JsonArray toArray(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        rows.forEach(array::add);
        return array;
    }

    /** The rows passing every rule of the filter: the value may be a comma list; a ":NOT" property excludes. */
    static List<JsonObject> filter(List<JsonObject> rows, String filter) {
        if (filter == null || filter.isEmpty()) {
            return rows;
        }
        List<JsonObject> kept = new ArrayList<>();
        for (JsonObject row : rows) {
            boolean keep = true;
            for (JsonElement element : JsonParser.parseString(filter).getAsJsonArray()) {
                JsonObject rule = element.getAsJsonObject();
                String property = rule.get("property").getAsString();
                boolean not = property.endsWith(":NOT");
                List<String> values = Arrays.asList(rule.get("value").getAsString().split(","));
                keep &= values.contains(Store.value(row, not ? property.substring(0, property.length() - 4) : property)) != not;
            }
            if (keep) {
                kept.add(row);
            }
        }
        return kept;
    }
}
