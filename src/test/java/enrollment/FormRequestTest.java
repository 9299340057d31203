package enrollment;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import backend.BackendServer;
import executors.ExecutorProvider;
import polldata.EnrollmentResponse;
import schedulers.IoScheduler;
import testsupport.LoggedIn;
import testsupport.TestBackend;
import ui.ApiCallback;

/** J58/J59 rest on it: the pending polls (enr_estado 0) of this phone's IMEI. */
@RunWith(RobolectricTestRunner.class)
public class FormRequestTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        LoggedIn.as("Ana Pérez", "1155550000");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private EnrollmentResponse pending(String imei) {
        HashMap<String, String> params = new HashMap<>();
        params.put("enr_eprcuser", imei);
        params.put("enr_estado", "0");
        FormRequest request = new FormRequest(IoScheduler.get(), ExecutorProvider.get());
        request.setParams(params);
        EnrollmentResponse[] reply = new EnrollmentResponse[1];
        request.enqueue(new ApiCallback<EnrollmentResponse>() {
            @Override
            public void onSuccess(EnrollmentResponse value) {
                reply[0] = value;
            }
        });
        TestBackend.idleUntil(() -> reply[0] != null);
        return reply[0];
    }

    @Test
    public void pendingPollsOfThisPhoneOnly() {
        EnrollmentResponse mine = pending("357715081358766");
        assertEquals(1, mine.getCount());
        assertEquals("31", mine.getItems().get(0).getId());
        assertEquals("05/03/2026 14:07", new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(mine.getItems().get(0).getDate()));
        assertEquals(0, pending("000").getCount());
    }
}
