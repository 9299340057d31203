package queue;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import app.login.Credentials;
import backend.BackendServer;
import executors.ExecutorProvider;
import model.LoginResponse;
import requests.RequestRunner;
import schedulers.IoScheduler;
import testsupport.TestBackend;
import ui.ApiCallback;

/** Starts the backend stand-in and logs the seeded user in, as enrolment leaves the app. */
public final class AlarmTestSupport {

    private AlarmTestSupport() {
    }

    public static BackendServer startLoggedIn() {
        BackendServer server = TestBackend.start();
        LoginResponse[] reply = new LoginResponse[1];
        RequestRunner runner = new RequestRunner(IoScheduler.get(), ExecutorProvider.get());
        runner.setRequest(new Credentials("Ana Pérez", "1155550000"));
        runner.execute(new ApiCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse value) {
                reply[0] = value;
            }
        });
        TestBackend.idleUntil(() -> reply[0] != null);
        RenvaTroApplication.getDataManager().setLoginResponse(reply[0], false);
        return server;
    }
}
