/*
 * Reads the modules object and the optional menu array with JsonParser, then hands both to the
 * session together.
 */
package le;

import com.google.gson.reflect.TypeToken;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.MainMenuItem;

import org.json.JSONObject;

import java.util.List;

import json.JsonParser;
import model.LoginResponse;

/** Section 1: the account's modules and additional menu entries ({"modules":{...},"menu":[...]}). */
public class SyncTask extends SectionSync {

    public SyncTask() {
        super("/rest/smartpanic/modules", 1);
    }

    @Override
    void store(JSONObject reply) throws Exception {
        JsonParser parser = new JsonParser();
        // modules is required: without it getJSONObject throws and the section fails.
        LoginResponse.Modules modules = parser.fromJson(reply.getJSONObject("modules").toString(), LoginResponse.Modules.class);
        // A missing or non-array menu becomes [], so setModules always receives a list, empty in
        // that case.
        List<MainMenuItem> menu = parser.fromJson(reply.optJSONArray("menu") == null ? "[]" : reply.getJSONArray("menu").toString(),
                new TypeToken<List<MainMenuItem>>() { }.getType());
        RenvaTroApplication.getSession().setModules(modules, menu);
    }
}
