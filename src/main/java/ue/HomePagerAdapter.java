/*
 * Builds Home's eight tabs from parallel tables of icon, title and required function. The
 * constructor decides once which tabs are shown and which are enabled, using the session's user
 * functions and modules. Home reads these flags through getPageTitle, isTabEnabled and
 * isListTabsEnabled. getItem creates each page and falls back to an empty fragment for disabled
 * tabs.
 */
package ue;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.AppData;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.environment.EnvironmentFragment;

import java.util.ArrayList;
import java.util.List;

import accounts.AccountsFragment;
import alerts.AlertsFragment;
import app.device.Callbacks;
import app.fragment.EmptyFragment;
import bf.FragmentNavigator;
import ge.FunctionEntry;
import model.LoginResponse;
import ve.HostFragment;
import xe.AlarmsFragment;
import xg.CamerasFragment;

/**
 * Home's tabs: the alarm panel, then the functions of the session. A tab whose function the user
 * lacks has an empty title (Home hides it); one whose module is off is disabled and shows an empty
 * page. Titles are upper-case, as Home compares them.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {

    /**
     * ICONS, TITLES, FUNCTIONS, moduleOn and the getItem switch are all indexed alike. A new tab
     * must go at the same position in every one of them.
     */
    private static final int[] ICONS = {R.drawable.icon_inicio, R.drawable.icon_alarmas, R.drawable.icon_utilidades, R.drawable.icon_moviles,
            R.drawable.icon_mi_grupo, R.drawable.icon_cuentas, R.drawable.icon_videos, R.drawable.icon_entorno};
    private static final int[] TITLES = {R.string.home, R.string.my_alarms, R.string.utilities, R.string.my_vehicles,
            R.string.groups, R.string.accounts, R.string.videos_android, R.string.my_Environment};
    /**
     * A null entry means no function is needed: tab 0 is always shown, and tab 2 follows the
     * session's utilities flag.
     */
    private static final String[] FUNCTIONS = {null, "FuncMisAlarmas", null, "FuncMisMoviles", "FuncMiGrupo", "FuncMisCuentas",
            "FuncMisCamaras", "FuncMiEntorno"};

    private final FragmentManager fragmentManager;
    private final Context context;
    /**
     * These flags are fixed at construction, so later session changes need a new adapter.
     */
    private final boolean[] shown = new boolean[ICONS.length];
    private final boolean[] enabled = new boolean[ICONS.length];

    public HomePagerAdapter(FragmentManager fragmentManager, Context context) {
        // With this behaviour the pager calls setUserVisibleHint on its pages as they come into
        // view.
        super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.fragmentManager = fragmentManager;
        this.context = context;
        AppData session = RenvaTroApplication.session();
        List<FunctionEntry> functions = session.getUser() == null ? new ArrayList<>() : session.getUser().getFunctions();
        LoginResponse.Modules modules = session.getModules();
        // Per-tab module flags, where 0 means off. Tabs 0, 1, 2 and 7 have no module and always
        // count as on.
        int[] moduleOn = {1, 1, 1, modules.mobileAccounts, session.getGroupsEnabled(), modules.accounts, modules.video, 1};
        for (int i = 0; i < ICONS.length; i++) {
            shown[i] = FUNCTIONS[i] != null ? functions.contains(new FunctionEntry(FUNCTIONS[i])) : i != 2 || session.isUtilitiesEnabled();
            // Example: a user with FuncMisCamaras but modules.video set to 0 gets tab 6 with its
            // title, yet disabled, an empty page and a faded icon.
            enabled[i] = shown[i] && moduleOn[i] != 0;
        }
    }

    @Override
    public int getCount() {
        return ICONS.length;
    }

    @Override
    public Fragment getItem(int position) {
        // Disabled tabs keep their position, so page indices still match the tables.
        if (!enabled[position]) {
            return EmptyFragment.newInstance();
        }
        switch (position) {
            case 0: return new HomePanelFragment();
            case 1: return new AlarmsFragment();
            case 2: return new AlertsFragment();
            case 3: return new HostFragment();
            case 4: return new FragmentNavigator();
            case 5: return new AccountsFragment();
            case 6: return new CamerasFragment();
            default: return new EnvironmentFragment();
        }
    }

    /** The fragment the pager shows at this position now (null before it was created). */
    public Fragment getItem(ViewPager pager, int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<item id>", and
        // getItemId defaults to the position. This finds the live page without creating one.
        return fragmentManager.findFragmentByTag("android:switcher:" + pager.getId() + ":" + getItemId(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The empty title is the signal Home uses to hide the tab. Upper-casing uses the default
        // locale.
        return shown[position] ? context.getString(TITLES[position]).toUpperCase() : "";
    }

    public boolean isTabEnabled(int position) {
        return enabled[position];
    }

    /** Swiping between tabs makes sense only with more than one tab to show. */
    public boolean isListTabsEnabled() {
        int count = 0;
        for (boolean tab : shown) {
            count += tab ? 1 : 0;
        }
        // Example: with no functions and utilities off, only tab 0 is shown, so count is 1 and the
        // result is false.
        return count > 1;
    }

    /** The position of the tab with this icon, -1 when none has it. */
    public int positionOf(int drawable) {
        for (int i = 0; i < ICONS.length; i++) {
            if (ICONS[i] == drawable) {
                return i;
            }
        }
        return -1;
    }

    public View getTabView(int position) {
        // Inflated without a parent, so the layout parameters on the XML root are not applied.
        View tab = LayoutInflater.from(context).inflate(R.layout.home_tab, null);
        ((ImageView) tab.findViewById(R.id.tabIcon)).setImageResource(ICONS[position]);
        ((TextView) tab.findViewById(R.id.tabTitle)).setText(getPageTitle(position));
        // Tabs that are shown but disabled are drawn at 40% opacity.
        tab.setAlpha(enabled[position] ? 1f : 0.4f);
        return tab;
    }

    /** The first tab: the panic, on-my-way, fire and assistance alarms, started by the host screen. */
    public static class HomePanelFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            AppData config = RenvaTroApplication.getAppConfigData();
            LinearLayout panel = new LinearLayout(requireContext());
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(32, 32, 32, 32);
            // The host activity must implement Callbacks, or this cast throws ClassCastException.
            Callbacks host = (Callbacks) requireActivity();
            addButton(panel, R.id.btnPanicA, config.getPanicAlarmName(), R.string.panic_alarm, config.getPanicColor(), v -> host.startAlarmTypeA());
            addButton(panel, R.id.btnPanicB, config.getOnMyWayAlarmName(), R.string.on_my_way_alarm, config.getOnMyWayColor(), v -> host.startAlarmTypeB());
            addButton(panel, R.id.btnPanicC, config.getFireAlarmName(), R.string.fire_alarm, config.getFireColor(), v -> host.startAlarmTypeC());
            addButton(panel, R.id.btnPanicD, config.getAssistanceAlarmName(), R.string.assistance_alarm, config.getAssistanceColor(), v -> host.startAlarmTypeD());
            return panel;
        }

        private void addButton(LinearLayout panel, int id, String name, int fallback, int color, View.OnClickListener click) {
            Button button = new Button(requireContext());
            button.setId(id);
            // A null or empty configured name falls back to the built-in string for that alarm.
            button.setText(name == null || name.isEmpty() ? getString(fallback) : name);
            button.setTextColor(Color.WHITE);
            button.setBackgroundColor(color);
            button.setOnClickListener(click);
            // A height of 0 with weight 1 makes the four buttons share the panel's height equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            params.setMargins(0, 12, 0, 12);
            panel.addView(button, params);
        }
    }
}
