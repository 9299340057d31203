/*
 * Each destination registered beforehand gets its own single-thread executor, which runs deliver()
 * for that destination's packets in turn. A persistent packet that keeps failing holds that thread
 * and so delays later packets for the same destination. Every callback is posted to the main
 * thread through one Handler. The stored pending count goes up in enqueue() and down in
 * deliver()'s finally or in cancel(). getInstance() swaps in a fresh queue when the application
 * object changes.
 */
package queue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import network.HttpClientFactory;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import sender.PacketSender;
import sender.SendCallback;

/**
 * The send queue of alarm packets and uploads. Each registered destination sends its packets one
 * at a time, in the order queued, on its own thread. A packet that fails is tried again
 * (ATTEMPTS in all); then its callback hears of the failure, the SMS fallback gets the packet's
 * texts when SMS backup is on, and a persistent packet stays first in line and is retried until
 * sent. The packets still waiting to go are counted in the app's PACKET_COUNT (Home's pending icon).
 */
public class PacketQueue {
    /**
     * For a failing ordinary packet: a first try, a second after about 300 ms, a third about 300
     * ms later (plus request times), then failure; a persistent one then retries every 3000 ms.
     */
    static final int ATTEMPTS = 3;
    static final long RETRY_MS = 300, PERSISTENT_RETRY_MS = 3000;

    private static PacketQueue instance;
    /**
     * The application object this queue belongs to, compared by identity in getInstance().
     */
    private static Application owner;

    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, Destination> destinations = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** One queue per application object. */
    public static synchronized PacketQueue getInstance() {
        Application app = RenvaTroApplication.getInstance();
        // For a different application object the old queue's threads are stopped with shutdownNow,
        // which interrupts running deliveries and discards waiting ones; their count changes are
        // then ignored because count() checks instance.
        if (instance == null || owner != app) {
            if (instance != null) {
                for (Destination d : instance.destinations.values()) {
                    d.executor.shutdownNow();
                }
            }
            instance = new PacketQueue();
            owner = app;
        }
        return instance;
    }

    public long register(PacketUrl destination) {
        // Ids start at 1 and are never reused within a queue, so a cancelled id stays invalid.
        long id = ids.incrementAndGet();
        destinations.put(id, new Destination(destination));
        return id;
    }

    /** Drops the destination and the packets still waiting for it. */
    public void cancel(long id) {
        Destination d = destinations.remove(id);
        if (d != null) {
            // shutdownNow returns only the tasks that never started, so only those are subtracted
            // here. The running delivery is interrupted and subtracts its own one in its finally;
            // e.g. 1 running and 2 waiting give -2 here and -1 there.
            count(-d.executor.shutdownNow().size());
        }
    }

    public void enqueue(PacketSender packet, long id) {
        Destination d = destinations.get(id);
        if (d == null) {
            // An unknown or cancelled id fails at once, with elapsed 0 and never counted.
            post(() -> packet.getCallback().onFailure(packet.getId(), 0));
            return;
        }
        // Each accepted packet adds one here and takes it off in deliver()'s finally, or in
        // cancel() if it never started.
        count(1);
        d.executor.execute(() -> d.deliver(packet));
    }

    private void post(Runnable runnable) {
        main.post(runnable);
    }

    /** Moves the stored count of waiting packets; a queue replaced by another app's counts no more. */
    private synchronized void count(int change) {
        // Changes from a replaced queue are dropped, and the result is floored at 0, e.g. stored 0
        // and change -1 stays 0; synchronized keeps the read-then-write whole across destination
        // threads.
        if (instance == this && change != 0) {
            RenvaTroApplication.prefs().setPacketCount(Math.max(0, RenvaTroApplication.prefs().getPendingCount() + change));
        }
    }

    private class Destination {
        final PacketUrl target;
        /**
         * One thread per destination keeps its packets in order; daemon threads do not keep the
         * process alive.
         */
        final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "packet-queue");
            t.setDaemon(true);
            return t;
        });

        Destination(PacketUrl target) {
            this.target = target;
        }

        void deliver(PacketSender packet) {
            SendCallback callback = packet.getCallback();
            long start = System.currentTimeMillis();
            boolean reported = false;
            try {
                // The loop ends on success, after the reported failure of a non-persistent packet,
                // or when interrupted by cancel() or queue replacement.
                for (int attempt = 1; ; attempt++) {
                    String reply = attempt(packet);
                    if (reply != null) {
                        long elapsed = System.currentTimeMillis() - start;
                        post(() -> callback.onSuccess(packet.getId(), elapsed, reply));
                        return;
                    }
                    // reported makes the failure callback and the SMS fallback happen once, even
                    // though a persistent packet keeps looping; with ATTEMPTS 3 they fire after
                    // the third failed try.
                    if (attempt >= ATTEMPTS && !reported) {
                        reported = true;
                        long elapsed = System.currentTimeMillis() - start;
                        post(() -> callback.onFailure(packet.getId(), elapsed));
                        smsFallback(packet);
                        if (!packet.isPersistent()) {
                            return;
                        }
                    }
                    // Short pauses before the failure is reported, long ones after; the sleep is
                    // where an interrupt from cancel() lands.
                    Thread.sleep(reported ? PERSISTENT_RETRY_MS : RETRY_MS);
                }
            } catch (InterruptedException cancelled) {
                // Restores the interrupt flag that the exception cleared; a cancelled packet gets
                // no callback.
                Thread.currentThread().interrupt();
            } finally {
                // Runs on every exit, including success and cancellation, so each started delivery
                // removes exactly one from the count.
                count(-1);
            }
        }

        /** The server's reply, or null when the packet did not get through. */
        private String attempt(PacketSender packet) {
            // The body is built on the first try and reused later; null counts as a failed try, so
            // a missing file is retried until the attempts run out.
            RequestBody body = packet.body();
            if (body == null) {
                return null;
            }
            try {
                Request.Builder request = new Request.Builder().url(target.getUrl()).post(body);
                String token = target.getToken();
                if (token != null && !token.isEmpty()) {
                    // The token is the whole header value; no scheme prefix is added.
                    request.header("Authorization", token);
                }
                try (Response response = HttpClientFactory.getClient().newCall(request.build()).execute()) {
                    String text = response.body() == null ? "" : response.body().string();
                    // A non-2xx reply counts as a failure even when it has text; any exception,
                    // such as a timeout or a malformed URL, also gives null.
                    return response.isSuccessful() ? text : null;
                }
            } catch (Exception e) {
                return null;
            }
        }

        private void smsFallback(PacketSender packet) {
            List<String> texts = packet.smsTexts();
            String number = RenvaTroApplication.getAppConfigData().getPhoneNumber();
            // Needs texts, SMS backup set to 1 and a number; the callback receives the texts and
            // the number on the main thread.
            if (!texts.isEmpty() && RenvaTroApplication.getInstance().getSmsBackup() == 1 && number != null && !number.isEmpty()) {
                post(() -> packet.getCallback().onSmsFallback(texts, number));
            }
        }
    }
}
