/*
 * Fetches an account's sent-command history. execute builds the REST path with paging and sort
 * parameters and passes it to call with no form params. The response body comes back through
 * parse, which maps the JSON array to SentCommand objects for the callback.
 */
package commandhistory;

import android.net.Uri;

import com.google.gson.reflect.TypeToken;
import com.renvatro.android.smartpanicsNG.domain.model.commands.SentCommand;

import java.util.List;

import app.device.UrlParams;
import connection.ConnectionInfo;
import json.JsonParser;
import rd.CommandService;
import tasks.ServerTask;
import ui.ApiCallback;

/** The commands already sent to an account, newest first. */
public class CommandRepository extends ServerTask<List<SentCommand>> implements CommandService {

    private final String accountId;

    public CommandRepository(ConnectionInfo worker, ConnectionInfo callbackExecutor, String accountId) {
        super(worker, callbackExecutor);
        this.accountId = accountId;
    }

    public void execute(ApiCallback<List<SentCommand>> callback) {
        // Requests only the first page, sorted by cmd_tfechahora in descending order. The sort
        // JSON is URI-encoded because it contains quotes, brackets and braces. The result of
        // buildQuery(false) is appended after it.
        call("/Rest/Cuenta/" + accountId + "/ComandoEnviado?page=1&start=0&sort="
                + Uri.encode("[{\"property\":\"cmd_tfechahora\",\"direction\":\"DESC\"}]") + UrlParams.buildQuery(false), null, callback);
    }

    @Override
    public void getSentCommands(ApiCallback<List<SentCommand>> callback) {
        execute(callback);
    }

    @Override
    protected List<SentCommand> parse(String body) {
        // The anonymous TypeToken keeps the List element type, which List.class alone would lose
        // to type erasure.
        return new JsonParser().fromJson(body, new TypeToken<List<SentCommand>>() { }.getType());
    }
}
