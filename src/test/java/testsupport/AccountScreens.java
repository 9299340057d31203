package testsupport;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.login.Credentials;
import executors.ExecutorProvider;
import model.LoginResponse;
import requests.RequestRunner;
import schedulers.IoScheduler;
import ui.ApiCallback;

/**
 * Hosts an account module screen as the app does: inside the accounts screen's container
 * flDataAccount (a child of a parent fragment with llInfoAccount beside it), opened over the module
 * menu with the arguments the module menu passes, on the back stack.
 */
public final class AccountScreens {

    public static final String ACCOUNT_ID = "100";
    public static final String ACCOUNT_NAME = "0100 - Cuenta Demo";

    private AccountScreens() {
    }

    /** Logs the seeded phone in, so requests carry a valid token. */
    public static void login() {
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

    /** The module arguments: ID_CUENTA, NOMBRE_CUENTA, INFO and TITLE. */
    public static Bundle args(String accountId, String info, String title) {
        Bundle args = new Bundle();
        args.putString("ID_CUENTA", accountId);
        args.putString("NOMBRE_CUENTA", ACCOUNT_NAME);
        args.putString("INFO", info);
        args.putString("TITLE", title);
        return args;
    }

    /** Shows the screen with these arguments over the module menu; returns the accounts screen. */
    public static Accounts open(Fragment screen, Bundle args) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Accounts accounts = new Accounts();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, accounts).commitNow();
        accounts.getChildFragmentManager().beginTransaction().replace(R.id.flDataAccount, new Fragment()).commitNow();
        screen.setArguments(args);
        accounts.getChildFragmentManager().beginTransaction().replace(R.id.flDataAccount, screen).addToBackStack(null).commit();
        accounts.getChildFragmentManager().executePendingTransactions();
        return accounts;
    }

    /** The fragment shown in flDataAccount now. */
    public static Fragment shown(Accounts accounts) {
        accounts.getChildFragmentManager().executePendingTransactions();
        return accounts.getChildFragmentManager().findFragmentById(R.id.flDataAccount);
    }

    public static String text(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull(view);
        return ((TextView) view).getText().toString();
    }

    /** The texts of each row of a list, joined by " | " within a row. */
    public static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /** The texts of each row of a recycler list, once laid out. */
    public static List<String> rows(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            rows.add(holder == null ? null : texts(holder.itemView));
        }
        return rows;
    }

    public static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder joined = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    joined.append(joined.length() == 0 ? "" : " | ").append(text);
                }
            }
        }
        return joined.toString();
    }

    /** Stands in for the accounts screen: the summary llInfoAccount and the module container flDataAccount. */
    public static class Accounts extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout root = new LinearLayout(inflater.getContext());
            LinearLayout info = new LinearLayout(inflater.getContext());
            info.setId(R.id.llInfoAccount);
            info.setVisibility(View.GONE);
            FrameLayout data = new FrameLayout(inflater.getContext());
            data.setId(R.id.flDataAccount);
            root.addView(info);
            root.addView(data, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return root;
        }
    }
}
