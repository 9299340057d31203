/*
 * Fetches an account's command panels with a GET and yields only the first one. The work runs on
 * ServerTask's worker and callback executors.
 */
package tasks;

import com.google.gson.reflect.TypeToken;
import com.renvatro.android.smartpanicsNG.domain.model.commands.CommandsResponse;

import java.util.List;

import app.device.UrlParams;
import connection.ConnectionInfo;
import json.JsonParser;
import ui.ApiCallback;

/**
 * Loads the remote commands of an account: the server lists the account's command panels and the
 * first one is used. An account without a panel fails with "Index: 0, Size: 0", the message callers
 * recognise as "no commands".
 */
public class LoadCommandsTask extends ServerTask<CommandsResponse> {

    private final String accountId;

    public LoadCommandsTask(ConnectionInfo worker, ConnectionInfo callbackExecutor, String accountId) {
        super(worker, callbackExecutor);
        this.accountId = accountId;
    }

    public void execute(ApiCallback<CommandsResponse> callback) {
        // The null form makes ServerTask send a GET to baseUrl() plus this path.
        call("/Rest/Cuenta/" + accountId + "/Comando?page=1&start=0" + UrlParams.buildQuery(false), null, callback);
    }

    @Override
    protected CommandsResponse parse(String body) {
        // The TypeToken supplies the generic List type that a plain class literal cannot express.
        List<CommandsResponse> panels = new JsonParser().fromJson(body, new TypeToken<List<CommandsResponse>>() { }.getType());
        // Thrown inside parse, this exception is caught by ServerTask and reaches the caller
        // through onError. Callers match its exact message, so the text must stay as it is.
        if (panels.isEmpty()) {
            throw new IndexOutOfBoundsException("Index: 0, Size: 0");
        }
        return panels.get(0);
    }
}
