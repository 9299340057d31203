/*
 * Closes the idle connections in the shared HTTP client's pool, so the next request opens a new
 * connection. Requests in progress keep their connections.
 */
package eh;

import network.HttpClientFactory;

/** Drops the open connections to the previous server. */
public class ServiceFactory {

    public static void reset() {
        HttpClientFactory.getClient().connectionPool().evictAll();
    }
}
