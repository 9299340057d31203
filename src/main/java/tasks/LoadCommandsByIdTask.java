/*
 * Posts a command id as JSON to the account's sent-command endpoint and parses the reply into a
 * SentCommand. ServerTask runs the request and delivers the result.
 */
package tasks;

import com.renvatro.android.smartpanicsNG.domain.model.commands.Command;
import com.renvatro.android.smartpanicsNG.domain.model.commands.SentCommand;

import org.json.JSONObject;

import app.device.UrlParams;
import connection.ConnectionInfo;
import json.JsonParser;
import ui.ApiCallback;

/** Sends one of an account's commands (by its id); the server answers with the sent-command record. */
public class LoadCommandsByIdTask extends ServerTask<SentCommand> {

    private final int accountId;

    public LoadCommandsByIdTask(ConnectionInfo worker, ConnectionInfo callbackExecutor, int accountId) {
        super(worker, callbackExecutor);
        this.accountId = accountId;
    }

    public void send(Command command, ApiCallback<SentCommand> callback) {
        String body;
        try {
            // Any exception while building the body, including one from command.getId(), is
            // reported at once on the calling thread rather than on the callback executor. In that
            // case nothing is sent.
            body = new JSONObject().put("ComandoId", command.getId()).toString();
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        // This overload takes a full URL, so baseUrl() is added here. The null content type makes
        // ServerTask send the body as application/json.
        call("POST", baseUrl() + "/Rest/Cuenta/" + accountId + "/ComandoEnviado" + UrlParams.buildQuery(true), null, body, callback);
    }

    @Override
    protected SentCommand parse(String body) {
        return new JsonParser().fromJson(body, SentCommand.class);
    }
}
