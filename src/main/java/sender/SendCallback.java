/*
 * Receives the result of each queued packet on the main thread: a success, a failure, or the SMS
 * texts and number to use for backup.
 */
package sender;

import java.util.List;

/**
 * Result of a queued packet, on the main thread. When a packet could not be sent and SMS backup is
 * on, the queue hands its SMS texts and the monitoring centre's number to onSmsFallback.
 */
public interface SendCallback {

    default void onSmsFallback(List<String> messages, String number) { }

    /** Sent: the packet id, the time the send took (ms) and the server's reply. */
    void onSuccess(String packetId, long elapsed, String response);

    void onFailure(String packetId, long elapsed);
}
