/*
 * Holds a server address as two strings and joins them for display; since the scheme stays inside
 * host, toString keeps it.
 */
package me;

/** A server as host (with scheme) and port. */
public class ServerAddress {

    private final String host;
    private final String port;

    public ServerAddress(String host, String port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() { return host; }
    public String getPort() { return port; }

    @Override
    public String toString() {
        // For host "x" and port "8080" this gives "x:8080"; no check is made that either part is
        // present.
        return host + ":" + port;
    }
}
