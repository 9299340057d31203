/*
 * A PacketUrl whose token is fixed at construction; the queue adds it as the Authorization header
 * when it is not empty.
 */
package queue;

/** An upload destination of the packet queue: a path on the app's server and the token sent with it. */
public class PacketRequest extends PacketUrl {
    private final String token;

    public PacketRequest(String url, String token) {
        super(url);
        this.token = token;
    }

    @Override
    public String getToken() { return token; }
}
