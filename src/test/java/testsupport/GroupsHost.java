package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.login.Credentials;
import backend.BackendServer;
import executors.ExecutorProvider;
import model.LoginResponse;
import requests.RequestRunner;
import schedulers.IoScheduler;
import ui.ApiCallback;

/** The groups and vehicles tabs in a plain activity (in Home the pager would hold a second copy of the tab), logged in as the seed's Ana Pérez on this phone. */
public final class GroupsHost {

    public static class Host extends AppCompatActivity {
    }

    private GroupsHost() {
    }

    /**
     * Puts the phones of Ana Pérez's group 5 (resource groups/members.json: Ana on this phone, IMEI
     * 357715081358766; Carlos Gómez; Lucía Pérez, another admin) into the stand-in, then logs this
     * phone in as Ana Pérez.
     */
    public static void login(BackendServer server) {
        try (InputStream in = GroupsHost.class.getResourceAsStream("/groups/members.json")) {
            for (JsonElement row : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray()) {
                server.store.insert("smartpaniccuenta", row.getAsJsonObject());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        PreferenceManager.getDefaultSharedPreferences(RenvaTroApplication.getInstance()).edit().putString("imei", "357715081358766").commit();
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
    }

    /** Shows the tab fragment in a new host activity and returns the activity. */
    public static Host show(Fragment tab) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /** Like TestBackend.idleUntil, but lets the main looper's clock run too (Picasso delivers images 200 ms late). */
    public static void idleUntilTimed(BooleanSupplier condition) {
        TestBackend.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper until the activity shows a visible text view with this text. */
    public static TextView waitForText(AppCompatActivity host, String text) {
        TextView[] found = new TextView[1];
        TestBackend.idleUntil(() -> (found[0] = find(host.findViewById(android.R.id.content), text)) != null);
        return found[0];
    }

    /** The shown text view with exactly this text, or null. */
    public static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView child = find(group.getChildAt(i), text);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /** Clicks the view (or its nearest clickable parent). */
    public static void click(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
