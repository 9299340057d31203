package testsupport;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import app.login.Credentials;
import executors.ExecutorProvider;
import model.LoginResponse;
import requests.RequestRunner;
import schedulers.IoScheduler;
import ui.ApiCallback;

/** Logs the phone in on the backend stand-in (fixed test IMEI) and keeps the session, as enrolment does. */
public final class LoggedIn {

    private LoggedIn() {
    }

    public static void as(String name, String phone) {
        RenvaTroApplication.testMode = true;
        LoginResponse[] reply = new LoginResponse[1];
        RequestRunner runner = new RequestRunner(IoScheduler.get(), ExecutorProvider.get());
        runner.setRequest(new Credentials(name, phone));
        runner.execute(new ApiCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse value) {
                reply[0] = value;
            }
        });
        TestBackend.idleUntil(() -> reply[0] != null);
        RenvaTroApplication.getDataManager().setLoginResponse(reply[0], false);
    }
}
