/*
 * Shows the module menu of one account and opens the screen of the module the user picks.
 * onCreateView copies the account id, name and info from the arguments into static fields.
 * bindViews then either shows a config restored from the saved state or calls fetchModules, which
 * downloads and filters the module list, waits for a LoadCommandsTask for the account, and only
 * then fills the RecyclerView through populateModules. A module click maps the module's view name
 * to a detail fragment, and replaceDetailFragment places it in the parent's flDataAccount
 * container with the static account fields as arguments. The close button hides that container
 * again through showInfoPanel.
 */
package app.account3;

import json.JsonParser;

import app.contacts.ContactsFragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import account.events.AccountEventsFragment;

import app.welneto.WelneToFragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.AwccConfig;
import com.renvatro.android.smartpanicsNG.domain.awcc.AwccLabel;
import com.renvatro.android.smartpanicsNG.domain.model.commands.CommandsResponse;

import rest.RestRequest;
import rest.ResponseCallback;

import app.account.AccountInfoFragment;

import app.medicalinfo.MedicalInfoListFragment;

import account.notifications.AccountNotificationsFragment;

import app.schedules.AccountSchedulesFragment;


import java.util.Iterator;

import app.servicefilter.AccountServicesFragment;

import app.account2.AccountUsersFragment;

import app.zone.AccountZonesFragment;

import tasks.LoadCommandsTask;

import ui.ApiCallback;

import accounts.AccountsFragment;

import app.device.UrlParams;

import xf.AlarmPanelFragment;

import app.calls.AccountCallsFragment;

import executors.ExecutorProvider;

import schedulers.IoScheduler;

public class AccountFragment extends Fragment {


    static final String TAG = "c";
    /**
     * Bundle keys that replaceDetailFragment uses to pass the account id, name, info and title to
     * each detail fragment; onCreateView reads the first three from its own arguments under the
     * same keys.
     */
    public static String KEY_INFO = "INFO";
    public static String KEY_ACCOUNT_ID = "ID_CUENTA";
    public static String KEY_ACCOUNT_NAME = "NOMBRE_CUENTA";
    public static String KEY_TITLE = "TITLE";
    public static String KEY_COMMAND = "COMMAND";

    /**
     * These are static, so every instance and the static replaceDetailFragment share them. The
     * last onCreateView that received arguments decides which account the detail screens get.
     */
    static String accountId;
    static String accountName;
    static String accountInfo;

    RecyclerView modulesList;
    RelativeLayout loadingView;
    RelativeLayout retryView;
    AppCompatButton retryButton;
    NestedScrollView scrollView;
    /**
     * Parsed module configuration. It is set by onCreate from the saved state or by a successful
     * fetchModules, and onSaveInstanceState writes it back.
     */
    AwccConfig awccConfig;
    ImageView closeButton;

    /**
     * Hides the flDataAccount container, the same one detail screens are placed in, and shows
     * llInfoAccount. The cast throws unless getParentFragment() returns an AccountsFragment.
     */
    private void showInfoPanel(View view) {
        Fragment account = (AccountsFragment) this.getParentFragment();
        account.getView().findViewById(R.id.flDataAccount).setVisibility(View.GONE);
        account.getView().findViewById(R.id.llInfoAccount).setVisibility(View.VISIBLE);
    }

    /**
     * Fills the list with one row per entry of config.getModules() and swaps the retry view for
     * the scroll view. Nothing happens when the list view was not found. The fetchModules
     * callbacks hide the loading view themselves after calling this.
     */
    private void populateModules(AwccConfig config) {

        if (modulesList != null) {
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getContext());
            // Nested scrolling is turned off so the list scrolls together with the surrounding
            // NestedScrollView rather than on its own.
            modulesList.setNestedScrollingEnabled(false);
            modulesList.setLayoutManager(layoutManager);
            modulesList.setAdapter(new ModulesAdapter(getActivity(), config.getModules(), new ModulesAdapter.OnModuleClickListener() {
                @Override
                public void onModuleClick(AwccLabel module) {
                    Fragment fragment;
                    FragmentManager fm;
                    // Each known view name selects one detail fragment, always placed through the
                    // parent fragment manager; for example, a module whose view is "gridzone"
                    // opens AccountZonesFragment. Any other name ends the click without a
                    // transaction.
                    switch (module.getView()) {
                        case "cuentaformview": {
                            fm = getParentFragmentManager();
                            fragment = new AccountInfoFragment();
                            break;
                        }
                        case "griduser": {
                            fm = getParentFragmentManager();
                            fragment = new AccountUsersFragment();
                            break;
                        }
                        case "gridphones": {
                            fm = getParentFragmentManager();
                            fragment = new ContactsFragment();
                            break;
                        }
                        case "gridzone": {
                            fm = getParentFragmentManager();
                            fragment = new AccountZonesFragment();
                            break;
                        }
                        case "medicalinfoview": {
                            fm = getParentFragmentManager();
                            fragment = new MedicalInfoListFragment();
                            break;
                        }
                        case "smartpanicgridview": {
                            fm = getParentFragmentManager();
                            // This is a second class also named AccountUsersFragment, from another
                            // package, so it needs the qualified name.
                            fragment = new app.accountusers.AccountUsersFragment();
                            break;
                        }
                        case "panelview": {
                            fm = getParentFragmentManager();
                            fragment = new AlarmPanelFragment();
                            break;
                        }
                        case "multicuentaserviciotecnicoextdelaersearchgridview": {
                            fm = getParentFragmentManager();
                            fragment = new AccountServicesFragment();
                            break;
                        }
                        case "recepcionview": {
                            fm = getParentFragmentManager();
                            fragment = new AccountEventsFragment();
                            break;
                        }
                        case "llamadagridview": {
                            fm = getParentFragmentManager();
                            fragment = new AccountCallsFragment();
                            break;
                        }
                        case "notificacionestabpanelview": {
                            fm = getParentFragmentManager();
                            fragment = new AccountNotificationsFragment();
                            break;
                        }
                        case "horarioview": {
                            fm = getParentFragmentManager();
                            fragment = new AccountSchedulesFragment();
                            break;
                        }
                        case "imagenesview": {
                            fm = getParentFragmentManager();
                            fragment = new WelneToFragment();
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    // The title passed on is the module's label text for the current activity.
                    replaceDetailFragment(fm, fragment, module.getText(getActivity()));
                }
            }));
            scrollView.setVisibility(View.VISIBLE);
            retryView.setVisibility(View.GONE);
        }

    }

    /**
     * Gives the fragment the static account id, name and info plus the title, then puts it in
     * flDataAccount in place of what was there. Because the transaction is added to the back
     * stack, Back restores the previous content of the container. Since the method is static,
     * other screens can call it, and it uses whichever account onCreateView stored last. The
     * container must exist in the views managed by the fragment manager passed in.
     */
    public static void replaceDetailFragment(FragmentManager fm, Fragment fragment, String title) {
        Bundle args = new Bundle();
        args.putString(AccountFragment.KEY_ACCOUNT_ID, AccountFragment.accountId);
        args.putString(AccountFragment.KEY_ACCOUNT_NAME, AccountFragment.accountName);
        args.putString(AccountFragment.KEY_INFO, AccountFragment.accountInfo);
        args.putString(AccountFragment.KEY_TITLE, title);
        fragment.setArguments(args);
        fm.beginTransaction()
                .replace(R.id.flDataAccount, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the module config as JSON under LOGIN_RESPONSE, the key onCreate reads, so a
        // recreated fragment can skip the request.
        bundle.putString("LOGIN_RESPONSE", new JsonParser().toJson(awccConfig));

    }

    /**
     * Looks up the views, wires the retry button to fetchModules and the close button to
     * showInfoPanel, then shows or loads the modules. It must run after the account fields are
     * set, because it reads accountName and fetchModules reads accountId.
     */
    protected void bindViews(View view) {
        modulesList = view.findViewById(R.id.listModules);
        scrollView = view.findViewById(R.id.scrollview);
        loadingView = view.findViewById(R.id.view_loading);
        retryView = view.findViewById(R.id.view_retry);
        retryButton = view.findViewById(R.id.btn_retry);
        closeButton = view.findViewById(R.id.btnCerrarDatos);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchModules();
            }
        });
        AccountFragment self = this;
        closeButton.setOnClickListener((View v) -> {
            self.showInfoPanel(v);
        });
        // A config restored in onCreate is shown directly. Only a missing config triggers a request.
        if (awccConfig == null) {
            fetchModules();
        } else {
            populateModules(awccConfig);
        }
        ((TextView) view.findViewById(R.id.labelAccount)).setText(accountName);
    }

    /**
     * Shows the loading view, then requests the module list with the session token. When the
     * response parses, the modules are filtered and a LoadCommandsTask runs for accountId. The
     * list appears only if that task succeeds or fails with the empty-list error; any other error
     * shows the retry view, and so do a failed request and a parse error.
     */
    protected void fetchModules() {
        retryView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        // No request is sent without a session id; the retry view is shown instead.
        if (RenvaTroApplication.getInstance().getSessionId().equals("")) {
            loadingView.setVisibility(View.GONE);
            retryView.setVisibility(View.VISIBLE);
            return;
        }
        // The URL has the form host:port/Rest/Security/Modules/11/Security?node=root&id=root,
        // followed by whatever UrlParams.buildQuery(false) appends.
        String url = RenvaTroApplication.getServerSettings().getHost()
                + ":" + String.valueOf(RenvaTroApplication.getServerSettings().getPort()) + "/Rest/Security/Modules/"
                + 11 + "/Security?node=root&id=root";
        url += UrlParams.buildQuery(false);
        String token = RenvaTroApplication.getSessionData().getToken();
        new RestRequest(url, token, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String responseText) {
                if (success) {
                    try {
                        // The config is kept in the field so that populateModules,
                        // onSaveInstanceState and a later bindViews can use it.
                        awccConfig = new JsonParser().fromJson(responseText, AwccConfig.class);
                        // Drop modules without a profile and views this screen does not offer
                        Iterator<AwccLabel> li = awccConfig.getModules().iterator();
                        while (li.hasNext()) {
                            AwccLabel module = li.next();
                            // For example, a module with profile "0" is dropped whatever its view,
                            // and one with view "schedulegridview" is dropped whatever its
                            // profile. Removing through the iterator keeps the loop valid while
                            // deleting.
                            if (module.getProfile().equals("0")
                                    || module.getView().equals("particioneschooserview")
                                    || module.getView().equals("mgcuentaview")
                                    || module.getView().equals("schedulegridview")
                                    || module.getView().equals("reportegraficoview")
                                    || module.getView().equals("notificacionespanelview")) {
                                li.remove();
                            }
                        }
                        // On this path the modules are shown only after the account's commands
                        // have been loaded, so the list stays hidden while the task is pending.
                        new LoadCommandsTask(
                                IoScheduler.get(),
                                ExecutorProvider.get(),
                                accountId).execute(new ApiCallback<CommandsResponse>() {
                            @Override
                            public void onSuccess(CommandsResponse response) {
                                populateModules(awccConfig);
                                loadingView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Throwable e1) {
                                // An empty command list is reported as this index error
                                if (e1.getLocalizedMessage() != null && e1.getLocalizedMessage().equals("Index: 0, Size: 0")) {
                                    populateModules(awccConfig);
                                    loadingView.setVisibility(View.GONE);
                                    Toast.makeText(getContext(), R.string.noremote_commands, Toast.LENGTH_SHORT).show();
                                } else {
                                    loadingView.setVisibility(View.GONE);
                                    scrollView.setVisibility(View.GONE);
                                    retryView.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                        // Returning here skips the retry view below, leaving the task's callbacks
                        // to decide what is shown.
                        return;
                    } catch (Exception e) {
                        // Any exception while parsing or filtering falls through to the retry
                        // view, the same as a failed request.
                        e.printStackTrace();
                        loadingView.setVisibility(View.GONE);
                        scrollView.setVisibility(View.GONE);
                    }
                } else {
                    loadingView.setVisibility(View.GONE);
                    scrollView.setVisibility(View.GONE);
                }

                // Reached only after a failed request or an exception, never after the task was
                // started.
                retryView.setVisibility(View.VISIBLE);
            }
        }).execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("LOGIN_RESPONSE")) {
                awccConfig = new JsonParser().fromJson(
                        savedInstanceState.getString("LOGIN_RESPONSE"), AwccConfig.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.account_fragment, container, false);
        Log.d(TAG, "onCreate");
        // These are read before bindViews, which shows accountName and may start fetchModules with
        // accountId. Without arguments, the static fields keep the values of the previous account.
        if (getArguments() != null) {
            accountId = getArguments().getString(KEY_ACCOUNT_ID);
            accountName = getArguments().getString(KEY_ACCOUNT_NAME);
            accountInfo = getArguments().getString(KEY_INFO);
        }

        bindViews(view);
        return view;

    }

}
