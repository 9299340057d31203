/*
 * Loads the dealer's accounts over REST into a sortable, lock-filterable list, and shows an info
 * panel for the account the user taps. The lifecycle sets up the screen in three steps, in order:
 * onCreateView creates the handler, onViewCreated binds every view field and its click listener,
 * and onResume calls updateModuleState, which decides whether loading may start. Selecting an
 * account stores it in selected and starts three background loads that show or enable the panel's
 * history and command buttons. Detail screens are child fragments swapped into flDataAccount, and
 * the PanelListener and CommandListener callbacks bring the user back to the info panel or the
 * list.
 */
package accounts;

import app.account3.AccountFragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import awcc.AlarmState;

import ui.ApiCallback;

import kotlin.collections.CollectionsKt;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.model.accounts.Account;
import com.renvatro.android.smartpanicsNG.domain.model.accounts.AccountsResponse;
import com.renvatro.android.smartpanicsNG.domain.model.commands.Command;
import com.renvatro.android.smartpanicsNG.domain.model.commands.CommandsResponse;
import com.renvatro.android.smartpanicsNG.domain.model.commands.SentCommand;

import commandhistory.CommandRepository;

import connection.ConnectionInfo;

import account.events.AccountEventsFragment;

import executors.ExecutorProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import json.JsonParser;

import tasks.LoadCommandsTask;

import logging.AppLogger;

import modules.PermissionChecker;
import network.RequestMode;

import rest.ResponseCallback;
import rest.RestRequest;

import org.json.JSONException;
import org.json.JSONObject;

import app.remotecommands.ui.CommandListener;
import app.remotecommands.ui.PanelListener;
import com.renvatro.android.smartpanicsNG.features.remotecommands.enviarcomandos.EnviarComandosRemotosFragment;

import schedulers.IoScheduler;

import app.commands.ui.SentCommandsFragment;

import kotlin.text.StringsKt;

import app.device.UrlParams;

public final class AccountsFragment extends Fragment implements PanelListener, CommandListener {

    /**
     * Companion has only a private constructor and no members; this static field is its only
     * instance.
     */
    public static final Companion Companion = new Companion();
    /**
     * Log tag for every message from this class, the simple class name with a fixed prefix.
     */
    private static final String TAG = "@_" + AccountsFragment.class.getSimpleName();

    /**
     * Refilled in place by each successful load, and the same list object is handed to every new
     * AccountsAdapter, so the fragment and the adapter share its contents.
     */
    private List<Account> accountList = new ArrayList<>();
    /**
     * Built in the constructor so it can capture this; updateModuleState posts it with a delay
     * while the user state is still loading, and it re-enters updateModuleState only if the
     * fragment still has an activity.
     */
    private final Runnable refreshTask;
    private RelativeLayout reintentarLayout;
    private AppCompatButton reintentarButton;
    private CardView filterCard;
    private SwipeRefreshLayout swipeContainer;
    private View moduleDisabled;
    private ImageView ivCandadoCerrado;
    private ImageView ivCandadoAbierto;
    private RelativeLayout rlAccounts;
    private RelativeLayout rlInfoAccount;
    private ImageView btnCerrarInfo;
    private LinearLayout filtroCandado;
    private LinearLayout filtroOrden;
    private ImageView ivFiltroOrden;
    private ImageView ivCerrarFiltro;
    private AppCompatRadioButton rbFiltroNombre;
    private AppCompatRadioButton rbFiltroFecha;
    private ImageView ivLocking;
    private TextView labelAccount;
    private TextView labelAddress;
    private TextView labelEvent;
    private LinearLayout llInfoAccount;
    private LinearLayout btnDatosCuenta;
    private FrameLayout flDataAccount;
    private CardView btnComandos;
    private LinearLayout llComandoEnviado;
    private ImageView btnHistorialComandos;
    private ImageView btnHistorialEventos;
    private CardView cvLocking;
    private RecyclerView rvCuentas;
    private AccountsAdapter accountsAdapter;
    /**
     * Set only by onAccountSelected; the loaders and detail handlers call getId() on it directly,
     * so they may only run after an account has been chosen.
     */
    private Account selected;
    /**
     * Created in onCreateView; updateModuleState and onCommandSent post delayed work to it, so
     * neither may run before onCreateView.
     */
    private Handler handler;
    /**
     * At most one of the two lock flags is true at a time: each lock click clears the other flag,
     * and refreshAccounts clears both.
     */
    private boolean lockClosedSelected;
    private boolean lockOpenSelected;

    public AccountsFragment() {
        AccountsFragment owner = this;
        // The lambda stores only the owner reference; all state is read when the task runs, not
        // when it is built.
        refreshTask = () -> refreshIfAttached(owner);
    }

    /**
     * Reloads the account list from the server. Both lock filters are turned off before the
     * request is sent.
     */
    public final void refreshAccounts() {
        // Each reload builds a new adapter with no filter applied, so the lock icons are switched
        // off to match it.
        ImageView cerrado = this.ivCandadoCerrado;
        cerrado.setImageResource(R.drawable.ic_candado_cerrado_off);
        ImageView abierto = this.ivCandadoAbierto;
        abierto.setImageResource(R.drawable.ic_candado_abierto_off);
        lockClosedSelected = lockOpenSelected = false;
        RecyclerView recyclerView = this.rvCuentas;
        // The refresh indicator is only shown while there are no accounts to display.
        boolean isEmpty = true;
        if (recyclerView.getAdapter() != null) {
            if (rvCuentas.getAdapter() == null) {
                isEmpty = false;
            } else {
                RecyclerView recyclerView2 = this.rvCuentas;
                RecyclerView.Adapter adapter = recyclerView2.getAdapter();
                if (adapter.getItemCount() != 0) {
                    isEmpty = false;
                }
            }
        }
        if (isEmpty) {
            SwipeRefreshLayout swipeView = this.swipeContainer;
            AccountsFragment owner = this;
            // Posting to the view's queue runs setRefreshing on the UI thread after the current
            // work has finished, instead of right away.
            swipeView.post(() -> showRefreshing(owner));
        }
        // Both the list and the retry layout stay hidden until the response decides which one to
        // show.
        RecyclerView recyclerView3 = this.rvCuentas;
        recyclerView3.setVisibility(View.GONE);
        View reintentarLayout = this.reintentarLayout;
        reintentarLayout.setVisibility(View.GONE);

        // Example URL: host "h" and port 8080 give
        // "h:8080/rest/search/cuentaByDealerAwcc?filter=", followed by the encoded filter and the
        // query from UrlParams.buildQuery(false).
        String port = RenvaTroApplication.getServerConfig().getPort().toString();
        String url = RenvaTroApplication.getServerConfig().getHost() + ":" + port + "/rest/search/cuentaByDealerAwcc?filter=";
        String filtro = "[{\"property\":\"cue_nllaveul\",\"value\":\"1\"},{\"property\":\"_tip_nTipo:NOT\",\"value\":\"1,2,3,5\"}]";
        // Uri.encode percent-escapes the brackets, quotes, colons and commas of the filter JSON so
        // it can travel as a single query value.
        url = url + Uri.encode(filtro) + UrlParams.buildQuery(false);
        // This request is signed with the token from getAwccConfig(), while loadEventsCount uses
        // the session token.
        String token = RenvaTroApplication.getAwccConfig().getAwccToken();

        RestRequest remoteConnection = new RestRequest(url, token, new ResponseCallback() {
            @Override
            public void onRequestFinished(boolean result, String response) {
                Log.d(TAG, "result is: " + result + "\nresponse is: " + response);

                // The response may arrive after the fragment has gone away; when getActivity() returns null,
                // no view is touched.
                Context context = AccountsFragment.this.getActivity();
                if (context == null) return;

                SwipeRefreshLayout swipeView = AccountsFragment.this.swipeContainer;
                // The spinner is stopped on both success and failure, but only while the fragment
                // is still attached.
                swipeView.setRefreshing(false);

                // On a failed request the retry layout is shown and rvCuentas stays hidden from
                // the earlier step.
                if (!result) {
                    Log.d(TAG, "getData else: ");
                    RelativeLayout reintentarLayout = AccountsFragment.this.reintentarLayout;
                    reintentarLayout.setVisibility(View.VISIBLE);
                    return;
                }

                try {
                    JsonParser parser = new JsonParser();
                    // Any exception while parsing or copying lands in the catch below; a null rows
                    // list makes addAll throw, which also ends in the retry layout.
                    AccountsResponse accountsResponse = parser.fromJson(response, AccountsResponse.class);
                    List<Account> accounts = accountsResponse.getRows();
                    // Clearing and refilling keeps the same list object, which the adapter from an
                    // earlier load may still hold.
                    AccountsFragment.this.accountList.clear();
                    AccountsFragment.this.accountList.addAll(accounts);

                    // Sorts in place with compareAccounts before the adapter is built, so the
                    // first display is in line-and-number order.
                    CollectionsKt.sortWith(AccountsFragment.this.accountList, (Comparator<Account>) AccountsFragment::compareAccounts);
                    Context context2 = AccountsFragment.this.getContext();
                    // When getContext() returns null, no adapter is built and the list stays hidden,
                    // although accountList already holds the new rows.
                    if (context2 != null) {
                        AccountsFragment owner = AccountsFragment.this;
                        // A new adapter is made on every successful load; its item click goes to
                        // onAccountSelected with this fragment as owner.
                        owner.accountsAdapter = new AccountsAdapter(context2, owner.accountList, account -> onAccountSelected(owner, account));
                        RecyclerView recyclerView = owner.rvCuentas;
                        recyclerView.setAdapter(owner.accountsAdapter);
                        RecyclerView recyclerView2 = owner.rvCuentas;
                        recyclerView2.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "getData onRequestFinished: " + e.getMessage());
                    RelativeLayout reintentarLayout = AccountsFragment.this.reintentarLayout;
                    reintentarLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // The URL is logged, and only then is the request started.
        new AppLogger().log(TAG + " - Accounts URL: " + url);
        remoteConnection.execute();
    }

    // Accounts are ordered by line followed by account number.
    private static int compareAccounts(Account first, Account second) {
        // The two values are joined into one String and compared character by character, not as
        // numbers. Example: line "A" with number "10" gives "A10", and "A" with "9" gives "A9";
        // "A10" sorts first because '1' is less than '9'.
        return (first.getLinea() + first.getNumeroCuenta())
                .compareTo(second.getLinea() + second.getNumeroCuenta());
    }

    /**
     * The account is stored in selected before the three loads start, because each of them reads
     * this.selected to get the id.
     */
    private final void onAccountSelected(AccountsFragment owner, Account account) {
        owner.selected = account;
        owner.loadEventsCount();
        owner.loadSentCommands();
        owner.loadCommands();

        Account selectedAccount = owner.selected;
        // Estado "1" paints the card as locked and "0" as unlocked. Any other value, null
        // included, leaves cvLocking and ivLocking as the previous account left them.
        if ("1".equals(selectedAccount == null ? null : selectedAccount.getEstado())) {
            CardView cvLocking = owner.cvLocking;
            Context context = owner.getActivity();
            cvLocking.setCardBackgroundColor(context.getColor(R.color.lockedColor));
            ImageView ivLocking = owner.ivLocking;
            ivLocking.setImageResource(R.drawable.ic_locked);
        } else {
            Account selectedAccount2 = owner.selected;
            if ("0".equals(selectedAccount2 == null ? null : selectedAccount2.getEstado())) {
                CardView cvLocking2 = owner.cvLocking;
                Context context2 = owner.getActivity();
                cvLocking2.setCardBackgroundColor(context2.getColor(R.color.unlockedColor));
                ImageView imageView = owner.ivLocking;
                imageView.setImageResource(R.drawable.ic_unlocked);
            }
        }

        TextView labelAccountView = owner.labelAccount;
        Account account1 = owner.selected;
        // Name and street are copied straight into the header labels; a null account would give
        // null text.
        labelAccountView.setText(account1 == null ? null : account1.getNombre());
        TextView labelAddressView = owner.labelAddress;
        Account account2 = owner.selected;
        labelAddressView.setText(account2 == null ? null : account2.getCalle());
        Account selectedAccount3 = owner.selected;
        // getAlarma() must not be null here. An empty alarm clears labelEvent.
        owner.labelEvent.setText("");
        CharSequence alarma = selectedAccount3.getAlarma();
        if (alarma.length() != 0) {
            // The pattern gives a two-digit day and month, a four-digit year and a 24-hour time;
            // Locale.US keeps the digits in ASCII whatever the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
            TextView labelEventView = owner.labelEvent;
            Account account3 = owner.selected;
            String alarma2 = account3.getAlarma();
            Account account4 = owner.selected;
            // trimIndent drops the blank first and last lines and the shared leading spaces, so
            // the label shows the alarm text on one line and its formatted date on the next.
            labelEventView.setText(StringsKt.trimIndent("\n                                " + alarma2
                    + "\n                                " + sdf.format(account4.getFechaAlarmaDate())
                    + "\n                                "));
        }
        // Opening the info panel closes any open order panel, shows the lock filter row again, and
        // swaps the list for the panel.
        LinearLayout filtroOrden = owner.filtroOrden;
        filtroOrden.setVisibility(View.GONE);
        LinearLayout filtroCandado = owner.filtroCandado;
        filtroCandado.setVisibility(View.VISIBLE);
        RelativeLayout rlAccounts = owner.rlAccounts;
        rlAccounts.setVisibility(View.GONE);
        RelativeLayout rlInfoAccount = owner.rlInfoAccount;
        rlInfoAccount.setVisibility(View.VISIBLE);
    }

    /**
     * Target of the post in refreshAccounts; it only starts the spinner.
     */
    private static final void showRefreshing(AccountsFragment owner) {
        SwipeRefreshLayout swipeView = owner.swipeContainer;
        swipeView.setRefreshing(true);
    }

    /**
     * The commands card turns orange and is enabled only when the list is non-null and has at
     * least one entry; otherwise, and on error (with a toast), it is greyed out and disabled.
     */
    private final void loadCommands() {
        // The task does its work through the IoScheduler worker and delivers its result through
        // the executor from ExecutorProvider; the commands are fetched for the selected account's
        // id.
        ConnectionInfo worker = IoScheduler.get();
        ConnectionInfo callbackExecutor = ExecutorProvider.get();
        Account account = this.selected;
        String id = account.getId();

        new LoadCommandsTask(worker, callbackExecutor, id).execute(new ApiCallback<CommandsResponse>() {
            @Override
            public void onError(Throwable e) {
                // The answer may arrive after the fragment has gone away; then no view is touched.
                if (AccountsFragment.this.getContext() == null) return;
                Toast.makeText(AccountsFragment.this.getContext(), R.string.noremote_commands, Toast.LENGTH_SHORT).show();
                // An error disables the card the same way an empty list does, and also shows a
                // toast.
                btnComandos.setCardBackgroundColor(AccountsFragment.this.getContext().getColor(R.color.buttonDisabled));
                btnComandos.setEnabled(false);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onSuccess(CommandsResponse comandos) {
                // The result may come back after the fragment is gone; then the card is left
                // untouched.
                if (AccountsFragment.this.getContext() == null) return;
                List<Command> comandoList = comandos.getComandoList();
                CardView commandsButton = AccountsFragment.this.btnComandos;
                boolean enabled;
                // Example: a response with three commands turns the card orange and enables it; a
                // null list or an empty one greys it out and disables it.
                if (comandoList != null && comandos.getComandoList().size() > 0) {
                    Context context = AccountsFragment.this.getContext();
                    commandsButton.setCardBackgroundColor(context.getColor(R.color.orange));
                    enabled = true;
                } else {
                    Context context = AccountsFragment.this.getContext();
                    commandsButton.setCardBackgroundColor(context.getColor(R.color.buttonDisabled));
                    enabled = false;
                }
                commandsButton.setEnabled(enabled);
            }
        });
    }

    /**
     * Shows the sent-commands history icon only when the selected account has at least one sent
     * command.
     */
    private final void loadSentCommands() {
        ConnectionInfo worker = IoScheduler.get();
        ConnectionInfo callbackExecutor = ExecutorProvider.get();
        Account account = this.selected;
        String id = account.getId();

        // The repository is kept in a local so onComplete can dispose of it once the call
        // finishes.
        CommandRepository repository = new CommandRepository(worker, callbackExecutor, id);
        repository.execute(new ApiCallback<List<SentCommand>>() {
            @Override
            public void onError(Throwable e) {
                ImageView imageView = AccountsFragment.this.btnHistorialComandos;
                // On error the icon is hidden so the user cannot open an empty history.
                imageView.setVisibility(View.GONE);
            }

            @Override
            public void onComplete() {
                repository.dispose();
            }

            @Override
            public void onSuccess(List<SentCommand> comandoEnviados) {
                // An empty result leaves the icon as it is; onCloseInfoClicked hides it before the
                // next account is chosen, so it starts out hidden.
                if (!comandoEnviados.isEmpty()) {
                    ImageView imageView = AccountsFragment.this.btnHistorialComandos;
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Asks for the first page of the selected account's event history only to read its "total",
     * and shows the events history icon when that total is not zero.
     */
    private final void loadEventsCount() {
        String port = RenvaTroApplication.getServerConfig().getPort().toString();
        String url = RenvaTroApplication.getServerConfig().getHost() + ":" + port + "/Rest/Search/ReporteHistorico?Origenes=&Cuentas=";
        Account account = this.selected;
        // The query asks for page 1 with start 0, limit 20 and a JSON sort on rec_tfechahora
        // descending, percent-encoded the same way as in refreshAccounts.
        url = url + account.getId() + "&OrdenarFecha=ASC&page=1&start=0&limit=20&sort=" + Uri.encode("[{\"property\":\"rec_tfechahora\",\"direction\":\"DESC\"}]") + UrlParams.buildQuery(false);
        // This request uses the session token, not the token from getAwccConfig().
        String token = RenvaTroApplication.getSession().getToken();

        RestRequest remoteConnection = new RestRequest(url, token, new ResponseCallback() {
            @Override
            public void onRequestFinished(boolean result, String response) {
                if (AccountsFragment.this.getActivity() == null) return;

                try {
                    if (result) {
                        JSONObject json = new JSONObject(response);
                        // org.json's getString also accepts a numeric value and returns its text,
                        // so both "12" and 12 parse to 12.0 below.
                        String total = json.getString("total");
                        // Example: a total of "12" shows the icon. A total of "0" leaves its
                        // visibility unchanged, and onCloseInfoClicked has already hidden it.
                        if (Float.parseFloat(total) != 0.0F) {
                            ImageView imageView = AccountsFragment.this.btnHistorialEventos;
                            imageView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        ImageView imageView = AccountsFragment.this.btnHistorialEventos;
                        imageView.setVisibility(View.GONE);
                    }
                } catch (JSONException | NumberFormatException e) {
                    // A reply without a readable total is treated as a failed request.
                    e.printStackTrace();
                    AccountsFragment.this.btnHistorialEventos.setVisibility(View.GONE);
                }
            }
        });

        remoteConnection.execute();
    }

    /**
     * Writes the alarm state, the user id and whether a token is present to the debug log; the
     * token itself is replaced with a placeholder.
     */
    private final void logAwccInfo() {
        String logMsg = "AwccEn: " + AlarmState.getState() + " - ";
        logMsg += "AwccUserId: " + RenvaTroApplication.getAwccConfig().getAwccUserId() + " - ";
        if (RenvaTroApplication.getAwccConfig().getAwccToken() == null) {
            logMsg += "AwccToken: null";
        } else {
            logMsg += "AwccToken: [hidden]";
        }
        Log.d(TAG, logMsg);
    }

    /**
     * Retry button target; it reloads the accounts with the same steps as the first load.
     */
    private static final void onRetryClicked(AccountsFragment owner, View view) {
        owner.refreshAccounts();
    }

    /**
     * Swipe-to-refresh target. If the name button was not already checked, its listener fires now
     * and sorts the current adapter before refreshAccounts replaces it; unchecking the date button
     * is ignored by its own listener.
     */
    private static final void onRefreshRequested(AccountsFragment owner) {
        AppCompatRadioButton nombre = owner.rbFiltroNombre;
        nombre.setChecked(true);
        AppCompatRadioButton fecha = owner.rbFiltroFecha;
        fecha.setChecked(false);
        owner.refreshAccounts();
    }

    /**
     * This runs from the handler after the delay, so the fragment may have gone away meanwhile;
     * when getActivity() returns null nothing is done. The state update is passed to requireActivity().runOnUiThread.
     */
    private static final void refreshIfAttached(AccountsFragment owner) {
        Context context = owner.getActivity();
        if (context == null) return;
        owner.requireActivity().runOnUiThread(() -> refreshStateOnUi(owner));
    }

    /**
     * Target of the runOnUiThread call in refreshIfAttached, so updateModuleState touches views
     * only on the UI thread.
     */
    private static final void refreshStateOnUi(AccountsFragment owner) {
        owner.updateModuleState();
    }

    /**
     * Runs 2000 ms after onCommandSent. It returns the user to the account list instead of the
     * info panel, and makes llInfoAccount visible again so the next selection opens the panel
     * ready to use.
     */
    private static final void hideSentCommandPanel(AccountsFragment owner) {
        LinearLayout llComandoEnviado = owner.llComandoEnviado;
        llComandoEnviado.setVisibility(View.GONE);
        RelativeLayout rlInfoAccount = owner.rlInfoAccount;
        rlInfoAccount.setVisibility(View.GONE);
        LinearLayout llInfoAccount = owner.llInfoAccount;
        llInfoAccount.setVisibility(View.VISIBLE);
        RelativeLayout rlAccounts = owner.rlAccounts;
        rlAccounts.setVisibility(View.VISIBLE);
    }

    /**
     * Called once from onViewCreated after every field is assigned; the handlers are static and
     * read the owner's fields only when the click happens.
     */
    private final void bindClickListeners() {

        // ivCandadoCerrado -> click toggles lock-closed
        ImageView cerrado = this.ivCandadoCerrado;
        cerrado.setOnClickListener(v -> onClosedLockClicked(this, v));

        // ivCandadoAbierto -> click toggles lock-open
        ImageView abierto = this.ivCandadoAbierto;
        abierto.setOnClickListener(v -> onOpenLockClicked(this, v));

        // ivFiltroOrden -> click shows filter panel
        ImageView filtroOrdenBtn = this.ivFiltroOrden;
        filtroOrdenBtn.setOnClickListener(v -> onFilterOrderClicked(this, v));

        // ivCerrarFiltro -> click hides filter panel
        ImageView cerrarFiltro = this.ivCerrarFiltro;
        cerrarFiltro.setOnClickListener(v -> onCloseFilterClicked(this, v));

        // rbFiltroNombre -> checked sorts by name
        AppCompatRadioButton nombre = this.rbFiltroNombre;
        nombre.setOnCheckedChangeListener((btn, checked) -> onNameFilterChecked(this, btn, checked));

        // rbFiltroFecha -> checked sorts by date
        AppCompatRadioButton fecha = this.rbFiltroFecha;
        fecha.setOnCheckedChangeListener((btn, checked) -> onDateFilterChecked(this, btn, checked));

        // btnCerrarInfo -> click returns to account list
        ImageView cerrarInfo = this.btnCerrarInfo;

        cerrarInfo.setOnClickListener(v -> onCloseInfoClicked(this, v));

        // btnDatosCuenta -> click opens account data fragment
        LinearLayout datosCuenta = this.btnDatosCuenta;
        datosCuenta.setOnClickListener(v -> onAccountDataClicked(this, v));

        // btnComandos -> click opens remote commands fragment
        CardView comandos = this.btnComandos;
        comandos.setOnClickListener(v -> onCommandsClicked(this, v));

        // btnHistorialComandos -> click opens sent commands history
        ImageView historialCom = this.btnHistorialComandos;
        historialCom.setOnClickListener(v -> onSentCommandsHistoryClicked(this, v));

        // btnHistorialEventos -> click opens events history
        ImageView historialEv = this.btnHistorialEventos;
        historialEv.setOnClickListener(v -> onEventsHistoryClicked(this, v));
    }

    /**
     * Opens the remote-commands screen for the selected account inside flDataAccount, replacing
     * any child already there.
     */
    private static final void onCommandsClicked(AccountsFragment owner, View view) {
        String id = owner.selected.getId();
        String nombre = owner.selected.getNombre();
        EnviarComandosRemotosFragment commands = EnviarComandosRemotosFragment.Companion.newInstance(id, nombre, false, "");
        // Setting this fragment as listener routes onCommandSent and onClose back here.
        commands.setUiListener(owner);
        FragmentManager manager = owner.getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.flDataAccount, commands);
        transaction.commit();

        // llInfoAccount and flDataAccount are shown one at a time; onPanelClosed and onCommandSent
        // undo this swap.
        LinearLayout info = owner.llInfoAccount;
        info.setVisibility(View.GONE);
        FrameLayout data = owner.flDataAccount;
        data.setVisibility(View.VISIBLE);
    }

    /**
     * Passes the selected account's id and name as arguments, and sets this fragment as the
     * history screen's listener so it can call back here.
     */
    private static final void onSentCommandsHistoryClicked(AccountsFragment owner, View view) {
        Bundle args = new Bundle();
        args.putString(AccountFragment.KEY_ACCOUNT_ID, owner.selected.getId());
        Account account2 = owner.selected;
        args.putString(AccountFragment.KEY_ACCOUNT_NAME, account2 == null ? null : account2.getNombre());
        SentCommandsFragment history = new SentCommandsFragment();
        history.setArguments(args);
        history.setUiListener(owner);
        FragmentManager manager = owner.getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.flDataAccount, history);
        transaction.commit();

        LinearLayout info = owner.llInfoAccount;
        info.setVisibility(View.GONE);
        FrameLayout data = owner.flDataAccount;
        data.setVisibility(View.VISIBLE);
    }

    /**
     * Same swap as the other detail screens, but no listener is set on the events screen.
     */
    private static final void onEventsHistoryClicked(AccountsFragment owner, View view) {
        Bundle args = new Bundle();
        args.putString(AccountFragment.KEY_ACCOUNT_ID, owner.selected.getId());
        Account account3 = owner.selected;
        args.putString(AccountFragment.KEY_ACCOUNT_NAME, account3 == null ? null : account3.getNombre());
        AccountEventsFragment events = new AccountEventsFragment();
        events.setArguments(args);
        FragmentManager manager = owner.getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.flDataAccount, events);
        transaction.commit();

        LinearLayout info = owner.llInfoAccount;
        info.setVisibility(View.GONE);
        FrameLayout data = owner.flDataAccount;
        data.setVisibility(View.VISIBLE);
    }

    /**
     * Hides both history icons as well, so the next account's loaders start from a hidden state
     * and show them only when there is something to show.
     */
    private static final void onCloseInfoClicked(AccountsFragment owner, View view) {
        RelativeLayout info = owner.rlInfoAccount;
        info.setVisibility(View.GONE);
        RelativeLayout accounts = owner.rlAccounts;
        accounts.setVisibility(View.VISIBLE);
        ImageView eventos = owner.btnHistorialEventos;
        eventos.setVisibility(View.GONE);
        ImageView sentCommands = owner.btnHistorialComandos;
        sentCommands.setVisibility(View.GONE);
    }

    /**
     * Toggles the closed-lock filter. Example, starting with both filters off: a click sets closed
     * on, clears open and calls filterByLock(true, false); a second click calls
     * filterByLock(false, false) and flips the flag back to false.
     */
    private static final void onClosedLockClicked(AccountsFragment owner, View view) {
        RecyclerView recycler = owner.rvCuentas;
        // Before the first successful load there is no adapter and accountsAdapter is null, so the
        // click is ignored.
        if (recycler.getAdapter() == null) return;
        RecyclerView recycler2 = owner.rvCuentas;
        if (recycler2.getAdapter().getItemCount() < 0) return;

        // Turning this filter on also switches the open-lock icon and flag off, which keeps the
        // two filters from being on together.
        if (!owner.lockClosedSelected) {
            ImageView cerrado = owner.ivCandadoCerrado;
            cerrado.setImageResource(R.drawable.ic_candado_cerrado_on);
            ImageView abierto = owner.ivCandadoAbierto;
            abierto.setImageResource(R.drawable.ic_candado_abierto_off);
            owner.lockOpenSelected = false;
            owner.accountsAdapter.filterByLock(true, false);
        } else {
            ImageView cerrado = owner.ivCandadoCerrado;
            cerrado.setImageResource(R.drawable.ic_candado_cerrado_off);
            owner.accountsAdapter.filterByLock(false, false);
        }
        // The flag is flipped after the branch, so the branch always sees the state from before
        // the click.
        owner.lockClosedSelected = !owner.lockClosedSelected;
    }

    /**
     * Mirror of onClosedLockClicked for the open-lock filter. Turning it on calls
     * filterByLock(false, true) and clears the closed flag; turning it off calls
     * filterByLock(false, false).
     */
    private static final void onOpenLockClicked(AccountsFragment owner, View view) {
        RecyclerView recycler = owner.rvCuentas;
        if (recycler.getAdapter() == null) return;
        RecyclerView recycler2 = owner.rvCuentas;
        if (recycler2.getAdapter().getItemCount() < 0) return;

        if (!owner.lockOpenSelected) {
            ImageView abierto = owner.ivCandadoAbierto;
            abierto.setImageResource(R.drawable.ic_candado_abierto_on);
            ImageView cerrado = owner.ivCandadoCerrado;
            cerrado.setImageResource(R.drawable.ic_candado_cerrado_off);
            owner.lockClosedSelected = false;
            owner.accountsAdapter.filterByLock(false, true);
        } else {
            ImageView abierto = owner.ivCandadoAbierto;
            abierto.setImageResource(R.drawable.ic_candado_abierto_off);
            owner.accountsAdapter.filterByLock(false, false);
        }
        owner.lockOpenSelected = !owner.lockOpenSelected;
    }

    /**
     * Replaces the lock filter row with the order panel, and only after a load has created an
     * adapter.
     */
    private static final void onFilterOrderClicked(AccountsFragment owner, View view) {
        RecyclerView recycler = owner.rvCuentas;
        if (recycler.getAdapter() == null) return;
        RecyclerView recycler2 = owner.rvCuentas;
        if (recycler2.getAdapter().getItemCount() < 0) return;
        LinearLayout lockLayout = owner.filtroCandado;
        lockLayout.setVisibility(View.GONE);
        LinearLayout orderLayout = owner.filtroOrden;
        orderLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the order panel without changing the current sort.
     */
    private static final void onCloseFilterClicked(AccountsFragment owner, View view) {
        LinearLayout orderLayout = owner.filtroOrden;
        orderLayout.setVisibility(View.GONE);
        LinearLayout lockLayout = owner.filtroCandado;
        lockLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reacts only when the button becomes checked, so switching between the two radio buttons
     * sorts once and not twice; it passes 1 to sortBy and then closes the order panel.
     */
    private static final void onNameFilterChecked(AccountsFragment owner, CompoundButton button, boolean isChecked) {
        if (!isChecked) return;
        owner.accountsAdapter.sortBy(1);
        LinearLayout orderLayout = owner.filtroOrden;
        orderLayout.setVisibility(View.GONE);
        LinearLayout lockLayout = owner.filtroCandado;
        lockLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Same as the name handler, but passes 2 to sortBy.
     */
    private static final void onDateFilterChecked(AccountsFragment owner, CompoundButton button, boolean isChecked) {
        if (!isChecked) return;
        owner.accountsAdapter.sortBy(2);
        LinearLayout orderLayout = owner.filtroOrden;
        orderLayout.setVisibility(View.GONE);
        LinearLayout lockLayout = owner.filtroCandado;
        lockLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Besides the id and name, the whole selected account is serialized to JSON under KEY_INFO for
     * the account data screen.
     */
    private static final void onAccountDataClicked(AccountsFragment owner, View view) {
        Bundle args = new Bundle();
        args.putString(AccountFragment.KEY_ACCOUNT_ID, owner.selected.getId());
        Account account1 = owner.selected;
        args.putString(AccountFragment.KEY_ACCOUNT_NAME, account1 == null ? null : account1.getNombre());
        args.putString(AccountFragment.KEY_INFO, new JsonParser().toJson(owner.selected));
        AccountFragment account = new AccountFragment();
        account.setArguments(args);
        FragmentManager manager = owner.getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.flDataAccount, account);
        transaction.commit();

        LinearLayout info = owner.llInfoAccount;
        info.setVisibility(View.GONE);
        FrameLayout data = owner.flDataAccount;
        data.setVisibility(View.VISIBLE);
    }

    /**
     * Picks one of three screen states from the permission, AlarmState and the AWCC config, and
     * starts the account load only when all of them allow it. It needs the views from
     * onViewCreated and the handler from onCreateView. onResume calls it, and refreshTask calls it again
     * while waiting for the user state.
     */
    public final void updateModuleState() {
        // The spinner colours are set again on every call, before any branch is taken.
        SwipeRefreshLayout swipeView = this.swipeContainer;
        swipeView.setColorSchemeResources(R.color.darkGrayRenvaTro, R.color.grayRenvaTro, R.color.darkGrayRenvaTro, R.color.black);
        try {
            // Without the USER permission the disabled view replaces the list, retry button and
            // filter card, and the method returns before logAwccInfo.
            if (!PermissionChecker.INSTANCE.isEnabled(RequestMode.USER)) {
                View disabled = this.moduleDisabled;
                disabled.setVisibility(View.VISIBLE);
                SwipeRefreshLayout swipeView2 = this.swipeContainer;
                swipeView2.setVisibility(View.GONE);
                AppCompatButton retryButton = this.reintentarButton;
                retryButton.setVisibility(View.GONE);
                CardView filterCard = this.filterCard;
                filterCard.setVisibility(View.GONE);
                return;
            }

            // Alarm state 0 with a user state that is not yet loaded keeps the spinner running and
            // re-checks every 1000 ms through refreshTask. Polling stops once another branch is
            // taken or the fragment no longer has an activity.
            if (AlarmState.getState() == 0 && !RenvaTroApplication.getUserState().isLoaded()) {
                SwipeRefreshLayout swipeView2 = this.swipeContainer;
                swipeView2.setVisibility(View.VISIBLE);
                View disabled = this.moduleDisabled;
                disabled.setVisibility(View.GONE);
                AppCompatButton retryButton = this.reintentarButton;
                retryButton.setVisibility(View.GONE);
                SwipeRefreshLayout swipeView3 = this.swipeContainer;
                swipeView3.setRefreshing(true);
                // Check again shortly, once the user state has been loaded.
                handler.postDelayed(refreshTask, 1000L);
                return;
            } else if (AlarmState.getState() == 0 || RenvaTroApplication.getAwccConfig().getAwccUserId() == 0L || RenvaTroApplication.getAwccConfig().getAwccToken() == null || "".equals(RenvaTroApplication.getAwccConfig().getAwccToken())) {
                View swipeView2 = this.swipeContainer;
                swipeView2.setVisibility(View.GONE);
                View disabled = this.moduleDisabled;
                disabled.setVisibility(View.VISIBLE);
                CardView filterCard = this.filterCard;
                filterCard.setVisibility(View.GONE);
                AppCompatButton retryButton = this.reintentarButton;
                retryButton.setVisibility(View.GONE);
            } else {
                View disabled = this.moduleDisabled;
                disabled.setVisibility(View.GONE);
                SwipeRefreshLayout swipeView2 = this.swipeContainer;
                swipeView2.setVisibility(View.VISIBLE);
                SwipeRefreshLayout swipeView3 = this.swipeContainer;
                swipeView3.setRefreshing(true);
                AppCompatButton retryButton = this.reintentarButton;
                AccountsFragment owner = this;
                // The retry and swipe listeners are set only in this branch, so neither can start
                // a load while the module is disabled.
                retryButton.setOnClickListener(v -> onRetryClicked(owner, v));
                SwipeRefreshLayout swipeView4 = this.swipeContainer;
                swipeView4.setOnRefreshListener(() -> onRefreshRequested(owner));
                refreshAccounts();
            }

            logAwccInfo();
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onCommandSent() {
        // Called when a command has been sent: the child container is hidden, the confirmation row
        // is shown, and after 2000 ms hideSentCommandPanel goes back to the list.
        FrameLayout flDataAccount = this.flDataAccount;
        flDataAccount.setVisibility(View.GONE);
        LinearLayout llComandoEnviado = this.llComandoEnviado;
        llComandoEnviado.setVisibility(View.VISIBLE);
        Handler handler = this.handler;
        AccountsFragment owner = this;
        handler.postDelayed(() -> hideSentCommandPanel(owner), 2000L);
    }

    @Override
    public void onPanelClosed() {
        FrameLayout flDataAccount = this.flDataAccount;
        flDataAccount.setVisibility(View.GONE);
        LinearLayout llInfoAccount = this.llInfoAccount;
        llInfoAccount.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClose() {
        onPanelClosed();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "OnResume");
        // Runs on every resume, so the permission and config checks and the account load repeat
        // each time the fragment comes back.
        updateModuleState();
    }

    /**
     * Assigns every view field before bindClickListeners, which dereferences them; onResume comes
     * after this in the fragment lifecycle, so updateModuleState finds the fields set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rlAccounts = view.findViewById(R.id.rlAccounts);
        this.rlInfoAccount = view.findViewById(R.id.rlInfoAccount);
        this.reintentarLayout = view.findViewById(R.id.layoutReintentarDispositivos);
        this.reintentarButton = view.findViewById(R.id.buttonReintentarDispositivos);
        this.rvCuentas = view.findViewById(R.id.rvCuentas);
        this.swipeContainer = view.findViewById(R.id.swipeContainer);
        this.btnCerrarInfo = view.findViewById(R.id.btnCerrarInfo);
        this.ivLocking = view.findViewById(R.id.ivLocking);
        this.labelAccount = view.findViewById(R.id.labelAccount);
        this.labelAddress = view.findViewById(R.id.labelAddress);
        this.labelEvent = view.findViewById(R.id.labelEvent);
        this.llInfoAccount = view.findViewById(R.id.llInfoAccount);
        this.btnDatosCuenta = view.findViewById(R.id.btnDatosCuenta);
        this.flDataAccount = view.findViewById(R.id.flDataAccount);
        this.btnComandos = view.findViewById(R.id.btnComandos);
        this.llComandoEnviado = view.findViewById(R.id.llComandoEnviado);
        this.btnHistorialComandos = view.findViewById(R.id.btnHistorialComandosEnviados);
        this.btnHistorialEventos = view.findViewById(R.id.btnHistorialEventos);
        this.filterCard = view.findViewById(R.id.cvFilter);
        this.moduleDisabled = view.findViewById(R.id.fra_mov_lay_moduledisabled);
        this.ivCandadoCerrado = view.findViewById(R.id.ivCandadoCerrado);
        this.ivCandadoAbierto = view.findViewById(R.id.ivCandadoAbierto);
        this.ivFiltroOrden = view.findViewById(R.id.ivFiltroOrden);
        this.filtroCandado = view.findViewById(R.id.filtroCandado);
        this.filtroOrden = view.findViewById(R.id.filtroOrden);
        this.ivCerrarFiltro = view.findViewById(R.id.ivCerrarFiltro);
        this.rbFiltroNombre = view.findViewById(R.id.rbFiltroNombre);
        this.rbFiltroFecha = view.findViewById(R.id.rbFiltroFecha);
        this.cvLocking = view.findViewById(R.id.cvLocking);

        bindClickListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // The handler is created here, before onViewCreated and onResume, because updateModuleState and
        // onCommandSent post to it. new Handler() binds to the looper of the calling thread.
        handler = new Handler();
        // The layout is not attached to the container here; the fragment manager adds the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_accounts, container, false);
    }

    /**
     * Holds no state or methods; it can only be reached through the static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
