/*
 * refresh reads the saved username and password from the session. It runs the login through a
 * RequestRunner that uses the IO scheduler for the work and the main-thread executor for the
 * reply.
 */
package eh;

import com.renvatro.android.smartpanicsNG.application.AppData;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import app.login.Credentials;
import executors.ExecutorProvider;
import model.LoginResponse;
import requests.RequestRunner;
import schedulers.IoScheduler;
import ui.ApiCallback;

/**
 * Logs in again with the saved account credentials and keeps the new session (after a server change,
 * or an UPDATE_LOGIN push); the reply is posted to the screens waiting for a login.
 */
public class SessionRefresher {

    public static void refresh() {
        AppData data = RenvaTroApplication.getSession();
        RequestRunner runner = new RequestRunner(IoScheduler.get(), ExecutorProvider.get());
        runner.setCredentials(new Credentials(data.getUsername(), data.getPassword()));
        runner.execute(new ApiCallback<LoginResponse>() {
            @Override
            public void onNext(LoginResponse response) {
                // A reply without an account is ignored, so the stored session stays and no sync
                // starts.
                if (response.getAccount() != null) {
                    RenvaTroApplication.getInstance().saveUser(response, true);
                    RenvaTroApplication.getInstance().startSync();
                }
            }
        });
    }
}
