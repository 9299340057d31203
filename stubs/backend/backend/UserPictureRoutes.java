// Stand-in for the monitoring company's server: the link of a user's picture (Home's profile picture).
package backend;

import com.google.gson.JsonObject;

/** PUT /Rest/Usuario/{usu_idKey} stores the picture name ("usu_cimagen") on that user's phone rows ("smartpaniccuenta"). */
public class UserPictureRoutes implements Routes {

    @Override
    public void register(BackendServer server) {
        Store store = server.store;
        server.on("PUT", "/Rest/Usuario/([^/]+)", request -> {
            server.requireUser(request);
            JsonObject changes = new JsonObject();
            changes.addProperty("usu_cimagen", Store.value(request.json(), "usu_cimagen"));
            boolean found = false;
            for (JsonObject phone : store.where("smartpaniccuenta", "usu_idKey", request.group(1))) {
                store.update("smartpaniccuenta", Store.value(phone, Store.ID), changes);
                found = true;
            }
            return found ? Response.json(LoginRoutes.object("success", true)) : Response.notFound();
        });
    }
}
