/*
 * Tests PacketQueue, which sends work to destinations registered ahead of time. register() returns
 * an id, and enqueue() puts a job on the queue behind that id. A shared SendCallback records
 * success with the response text, failure, and the SMS fallback. The fallback also hands the
 * messages to the app's message sender, so the shadow SmsManager sees them. The tests check the
 * order in which alarms were stored, the upload reply, and that a persistent packet is sent once
 * the backend accepts it again.
 */
package queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.google.gson.JsonObject;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.device.UrlParams;
import backend.BackendServer;
import sender.SendCallback;
import testsupport.TestBackend;

/** The send queue the alarm jobs rest on: order, uploads, failure with SMS fallback, persistent retry. */
@RunWith(RobolectricTestRunner.class)
public class PacketQueueTest {
    private BackendServer server;
    private final List<String> results = new ArrayList<>();

    /**
     * Every outcome becomes one string, so tests wait on the count and compare the sequence.
     */
    private final SendCallback recorder = new SendCallback() {
        @Override
        public void onSuccess(String packetId, long elapsed, String response) { results.add("ok " + response); }

        @Override
        public void onFailure(String packetId, long elapsed) { results.add("failed"); }

        @Override
        public void onSmsFallback(List<String> messages, String number) {
            // Sends the fallback messages through the app, so the SMS really goes out and shows in
            // SmsManager's shadow.
            RenvaTroApplication.getInstance().getMessages().process(messages, number, true);
            results.add("sms " + number);
        }
    };

    @Before
    public void setUp() {
        server = AlarmTestSupport.startLoggedIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private PacketBuilder packet(String code, String message) {
        // Builds an alarm packet with a fixed position and this device's IMEI. Only the code and
        // the message change between calls.
        return new PacketBuilder(recorder, System.currentTimeMillis(), "PANIC", 7, "0100", code, RenvaTroApplication.getDevice().getImei(),
                "-34.6", "-58.4", "10", "GPS", 80, 0, "1", "", "", message, "", "V");
    }

    @Test
    public void packetsArriveInOrderAndUploadsAnswerTheirNames() throws Exception {
        // Both alarms use the same registered destination, so they must be stored in the order
        // they were queued.
        long alarms = PacketQueue.getInstance().register(new PacketUrl("/handler/SmartPanicsAlarmHandler" + UrlParams.buildQuery(true)));
        PacketQueue.getInstance().enqueue(packet("PA", "uno"), alarms);
        PacketQueue.getInstance().enqueue(packet("PA", "dos"), alarms);
        File photo = File.createTempFile("foto", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // Uploads go to a second destination that carries the session token.
        long uploads = PacketQueue.getInstance().register(new PacketRequest("/rest/upload/new?search=renvatroMiscFile", RenvaTroApplication.getSession().getToken()));
        PacketQueue.getInstance().enqueue(new FileUploadJob(recorder, photo.getPath(), "image/jpeg"), uploads);
        TestBackend.idleUntil(() -> results.size() == 3);

        List<JsonObject> stored = server.store.all("alarms");
        assertEquals("uno", stored.get(0).get("mensaje").getAsString());
        assertEquals("dos", stored.get(1).get("mensaje").getAsString());
        assertEquals("-34.6", stored.get(0).get("latitud").getAsString());
        assertEquals(photo.getName(), server.store.all("uploads").get(0).get("name").getAsString());
        // The upload reply is a JSON array of the names stored on the server.
        assertTrue(results.contains("ok [\"" + photo.getName() + "\"]"));
    }

    @Test
    public void refusedPacketFailsGoesBySmsAndPersistentOneArrivesLater() {
        // Turns SMS backup on and sets the number the fallback will text.
        RenvaTroApplication.getInstance().setSmsBackup(1);
        RenvaTroApplication.getSession().getLoginResponse().getConfig().phoneNumber = "1140004000";
        // Removing the account record makes the backend refuse the alarm. The record is kept so it
        // can be put back.
        JsonObject phone = server.store.all("smartpaniccuenta").get(0);
        server.store.delete("smartpaniccuenta", phone.get("Id").getAsString());
        long alarms = PacketQueue.getInstance().register(new PacketUrl("/handler/SmartPanicsAlarmHandler" + UrlParams.buildQuery(true)));
        PacketBuilder kept = packet("PA", "guardado");
        // A persistent packet stays queued after failing, so it can be sent again later.
        kept.setPersistent(true);
        PacketQueue.getInstance().enqueue(kept, alarms);
        TestBackend.idleUntil(() -> results.size() == 2);
        // The failure is reported first, then the SMS fallback to the configured number.
        assertEquals(Arrays.asList("failed", "sms 1140004000"), results);
        assertEquals("1140004000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

        // Once the record is back, the retry succeeds and adds a third result.
        server.store.insert("smartpaniccuenta", phone);
        TestBackend.idleUntil(() -> results.size() == 3);
        assertEquals("guardado", server.store.all("alarms").get(0).get("mensaje").getAsString());
    }
}
