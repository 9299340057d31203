package testsupport;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import app.login.Credentials;
import executors.ExecutorProvider;
import model.LoginResponse;
import requests.RequestRunner;
import schedulers.IoScheduler;
import ui.ApiCallback;

/** Logs the seeded user in against the running stand-in and keeps the reply as the app's session. */
public final class AccaLogin {

    private AccaLogin() {
    }

    public static LoginResponse login() {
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
        RenvaTroApplication.getSession().setLoginResponse(reply[0], false);
        return reply[0];
    }
}
