/*
 * Holds a path and resolves it to a full URL each time the queue sends, so a base URL change
 * reaches packets still waiting.
 */
package queue;

import app.device.NetworkUtils;

/** A destination of the packet queue on the app's server: a path (with its query), the host added here. */
public class PacketUrl {
    private final String url;

    public PacketUrl(String relativeUrl) {
        this.url = relativeUrl;
    }

    public String getUrl() {
        // Anything starting with "http", "https" included, is used unchanged; otherwise the base
        // URL is put in front, e.g. "/rest/x" becomes base + "/rest/x".
        if (url.startsWith("http")) {
            return url;
        }
        return NetworkUtils.getBaseUrl() + url;
    }

    /** Sent in the Authorization header when not empty. */
    public String getToken() { return null; }
}
