package login;

import connection.ConnectionInfo;
import requests.RequestRunner;

/** The login call with account credentials (AccountCredentials). */
public class AccountRequestRunner extends RequestRunner {

    public AccountRequestRunner(ConnectionInfo worker, ConnectionInfo callbackExecutor) {
        super(worker, callbackExecutor);
    }
}
