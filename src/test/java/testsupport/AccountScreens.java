/*
 * Drives Home's ACCOUNTS tab (index 5) the way a user does: list the dealer's accounts, tap one by
 * name, open its module list, open a module, and read what ends up in flDataAccount. Lists are
 * read either by binding fresh view holders or by laying the RecyclerView out tall. Row texts are
 * flattened into " | "-joined strings for comparison. The steps must run in the order tab,
 * tapAccount, modules, shown, which open chains together. Each step idles the main looper so
 * posted work has run before views are read.
 */
package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import accounts.AccountsFragment;
import backend.BackendServer;

/** Home's ACCOUNTS tab (the seeded user given its function) and the account screens opened from it as the user opens them. */
public final class AccountScreens {

    private AccountScreens() {
    }

    /** Home on the ACCOUNTS tab, once the dealer's accounts are listed. */
    public static AccountsFragment tab(BackendServer server) {
        AccountsFragment tab = HomeTabs.tab(server, 5);
        // The accounts list is made visible only once the accounts have arrived, so its visibility
        // marks the end of loading.
        TestBackend.idleUntil(() -> tab.requireView().findViewById(R.id.rvCuentas).getVisibility() == View.VISIBLE);
        return tab;
    }

    /** Each row of a list, bound as the list binds it. */
    public static List<View> bound(RecyclerView list) {
        // Creates and binds a new holder for every adapter position, so rows off screen are
        // included. These views are detached copies: clicking one runs the listener bound to it,
        // but it is not the row on screen.
        List<View> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** Taps the account with this name in the list, which shows its summary. */
    public static void tapAccount(AccountsFragment tab, String name) {
        // Every row whose name label matches gets clicked, not only the first. With no match
        // nothing is clicked, and the failure shows up later.
        for (View row : bound(tab.requireView().findViewById(R.id.rvCuentas))) {
            if (name.equals(((TextView) row.findViewById(R.id.labelName)).getText().toString())) {
                row.performClick();
            }
        }
        // Idles so the fragment transaction started by the click commits before the summary is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The summary's Account data button: the rows of the account's module list. */
    public static List<View> modules(AccountsFragment tab) {
        View screen = tab.requireView();
        screen.findViewById(R.id.btnDatosCuenta).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.listModules);
        // Waits until the module list has an adapter and the loading view is GONE, and only then
        // binds the rows.
        TestBackend.idleUntil(() -> list.getAdapter() != null && screen.findViewById(R.id.view_loading).getVisibility() == View.GONE);
        return bound(list);
    }

    /** Cuenta Demo's module with this title, opened from its module list; returns the accounts tab. */
    public static AccountsFragment open(BackendServer server, String title) {
        return open(server, "Cuenta Demo", title, false);
    }

    /** The module opened from the account's module list, with the session ended just before when signedOut. */
    public static AccountsFragment open(BackendServer server, String account, String title, boolean signedOut) {
        AccountsFragment tab = tab(server);
        tapAccount(tab, account);
        List<View> modules = modules(tab);
        // The session is cleared after the module list has loaded but before a module is tapped.
        // The module's own loading therefore runs without a session.
        if (signedOut) {
            RenvaTroApplication.getSession().clearLogin();
        }
        for (View row : modules) {
            // Each module row is itself a TextView, so its text is compared directly. A row of any
            // other view type would fail this cast.
            if (title.equals(((TextView) row).getText().toString())) {
                row.performClick();
            }
        }
        shown(tab);
        return tab;
    }

    /** The screen shown in the tab's flDataAccount now. */
    public static Fragment shown(AccountsFragment tab) {
        // Idles first, so a pending transaction that replaces the screen has landed before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return tab.getChildFragmentManager().findFragmentById(R.id.flDataAccount);
    }

    public static View view(AccountsFragment tab) {
        return shown(tab).requireView();
    }

    /** Waits for the toast a failed call shows: the connection error. */
    public static void connectionErrorToast() {
        // Any toast ends the wait, and the assertion then requires it to be the connection-error
        // text.
        TestBackend.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error de conexión. Intente nuevamente.", ShadowToast.getTextOfLatestToast());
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
        // A null adapter gives an empty list. Passing a null convertView makes the adapter inflate
        // each row afresh.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /** The texts of each row of a recycler list, laid out tall enough to hold them all. */
    public static List<String> rows(RecyclerView list) {
        // Idles 100 ms, then measures and lays the list out at 1000 by 4000 pixels. This attaches
        // holders for every position that fits. Positions beyond that height have no holder and
        // give null entries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            rows.add(holder == null ? null : texts(holder.itemView));
        }
        return rows;
    }

    /**
     * Walks the view tree depth-first in child order. A TextView counts only if its own visibility
     * is VISIBLE, and empty results are skipped so no separator is doubled. For example, visible
     * "A", gone "B", visible "C" give "A | C", and a nested group's joined text becomes one entry
     * of its parent.
     */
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
}
