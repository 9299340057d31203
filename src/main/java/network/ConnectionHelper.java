/*
 * Pings a server at a given address and reports the outcome to a single-result observer: the reply
 * body on success, an IOException on failure. A reply that arrives after the observer was disposed
 * is dropped.
 */
package network;

import java.io.IOException;

import disposables.DisposableBag;
import observers.SingleResultObserver;
import rest.ResponseCallback;
import rest.RestRequest;

/** Checks that an enrolment server answers before its address is kept. */
public class ConnectionHelper {

    public static final String CHECK_PATH = "/rest/ping";

    /** url is "scheme://host:port"; the observer gets the server's reply, or an error. */
    public static void checkConnection(String url, SingleResultObserver<String> observer) {
        // The request is sent without a session token, because no session exists yet for a server
        // that is still being checked.
        new RestRequest(url + CHECK_PATH, null, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String body) {
                // Once the observer is disposed, it receives neither success nor error.
                if (DisposableBag.isDisposed(observer)) {
                    return;
                }
                if (success) {
                    observer.onSuccess(body);
                } else {
                    // The body is put into the message, so the error says what the server
                    // answered.
                    observer.onError(new IOException("Server check failed: " + body));
                }
            }
        }).execute();
    }
}
