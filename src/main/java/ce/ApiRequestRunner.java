/*
 * Adds nothing to RequestRunner: the constructor hands both ConnectionInfo arguments straight to
 * it.
 */
package ce;

import connection.ConnectionInfo;
import requests.RequestRunner;

/** The login call under the name the home screen uses. */
public class ApiRequestRunner extends RequestRunner {

    public ApiRequestRunner(ConnectionInfo worker, ConnectionInfo callbackExecutor) {
        super(worker, callbackExecutor);
    }
}
