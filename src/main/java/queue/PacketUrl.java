package queue;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/** A destination of the packet queue on the app's server: a path (with its query), the host added here. */
public class PacketUrl {
    private final String url;

    public PacketUrl(String relativeUrl) {
        this.url = relativeUrl;
    }

    public String getUrl() {
        if (url.startsWith("http")) {
            return url;
        }
        return RenvaTroApplication.getServerConfig().getHost() + ":" + RenvaTroApplication.getServerConfig().getPort() + url;
    }

    /** Sent in the Authorization header when not empty. */
    public String getToken() { return null; }
}
