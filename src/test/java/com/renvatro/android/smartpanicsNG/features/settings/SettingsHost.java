package com.renvatro.android.smartpanicsNG.features.settings;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicBoolean;

import app.login.Credentials;
import backend.BackendServer;
import executors.ExecutorProvider;
import model.LoginResponse;
import prefs.Preferences;
import requests.RequestRunner;
import schedulers.IoScheduler;
import testsupport.TestBackend;
import ui.ApiCallback;

/** Until HomeActivity compiles: the settings menu shown as Home shows it (in place, no back entry) in a plain activity. */
public class SettingsHost extends AppCompatActivity {

    /** Sets a value of the account's config on the stand-in (read by the next login). */
    public static void accountConfig(BackendServer server, String key, Object value) {
        JsonObject config = server.store.get("accounts", 100).getAsJsonObject("config");
        config.add(key, new com.google.gson.Gson().toJsonTree(value));
        JsonObject change = new JsonObject();
        change.add("config", config);
        server.store.update("accounts", 100, change);
    }

    /** Logs this phone in as the seed's user (enrolled with that name and phone) and keeps the session. */
    public static void login() {
        Preferences.setName("Ana Pérez");
        Preferences.setPhone("1155550000");
        RequestRunner runner = new RequestRunner(IoScheduler.get(), ExecutorProvider.get());
        runner.setRequest(new Credentials("Ana Pérez", "1155550000"));
        AtomicBoolean done = new AtomicBoolean();
        runner.execute(new ApiCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse response) {
                RenvaTroApplication.getDataManager().setLoginResponse(response, false);
                done.set(true);
            }
        });
        TestBackend.idleUntil(done::get);
    }

    public static SettingsHost open() {
        SettingsHost host = Robolectric.buildActivity(SettingsHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commitNow();
        return host;
    }

    /** Taps a row of the settings menu and returns the screen it shows. */
    public Fragment tap(int rowId) {
        findViewById(rowId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    public View screen() {
        return findViewById(android.R.id.content);
    }
}
