/*
 * Passes the worker and callback executors, the host and the port straight to RequestRunner,
 * adding no behaviour of its own.
 */
package le;

import connection.ConnectionInfo;
import requests.RequestRunner;

/** The login call against a given server (host with scheme, port). */
public class ServerLoginTask extends RequestRunner {

    public ServerLoginTask(ConnectionInfo worker, ConnectionInfo callbackExecutor, String host, String port) {
        super(worker, callbackExecutor, host, port);
    }
}
