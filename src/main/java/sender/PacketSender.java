package sender;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.RequestBody;

/** A job of the packet queue: what it sends, its callback, and whether it is kept until sent. */
public abstract class PacketSender {
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private final String id = System.currentTimeMillis() + "-" + SEQUENCE.incrementAndGet();
    private final SendCallback callback;
    private volatile boolean persistent;
    private RequestBody body;

    protected PacketSender(SendCallback callback) {
        this.callback = callback;
    }

    public String getId() { return id; }

    public SendCallback getCallback() { return callback; }

    /** Persistent packets stay queued and are retried until the server takes them. */
    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    public boolean isPersistent() { return persistent; }

    /** Builds the request body (reads the file, writes the fields); the queue does it if the caller did not. */
    public synchronized void prepare() {
        if (body == null) {
            body = build();
        }
    }

    /** The prepared body, or null when it could not be built. */
    public synchronized RequestBody body() {
        prepare();
        return body;
    }

    protected abstract RequestBody build();

    public abstract String describe();

    /** The SMS texts that carry this packet when it cannot be sent; none by default. */
    public List<String> smsTexts() { return Collections.emptyList(); }
}
