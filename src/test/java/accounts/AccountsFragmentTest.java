/*
 * Exercises the home screen's accounts tab under Robolectric against a backend started for each
 * test. Helpers open the tab, read labels from the rows the RecyclerView has bound, click and then
 * drain the main looper, and rewrite the account's awccToken in the backend store so that later
 * loads are accepted or refused. The tests cover list order, the padlock filter and the sort panel
 * and whether they survive leaving the tab, and the account summary and its buttons. They also
 * cover sending a command through a confirmation dialog, the sent-command and events histories,
 * and answers that arrive after the tab has been removed.
 */
package accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.Store;
import testsupport.AccountScreens;
import testsupport.HomeTabs;
import testsupport.TestBackend;

/** From the ACCOUNTS tab: list, padlock filter and order, summary, commands and sent history. */
@RunWith(RobolectricTestRunner.class)
public class AccountsFragmentTest {

    private BackendServer server;
    /**
     * Root view of the tab, reassigned by openList and reopen so that lookups always use the view
     * the fragment currently holds after the tab is shown again.
     */
    private View screen;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(int id) {
        return RenvaTroApplication.getInstance().getString(id);
    }

    /**
     * Fragment under test; its view, its activity and its child fragment manager are all reached
     * through it.
     */
    private AccountsFragment tab;

    private void openList() {
        tab = AccountScreens.tab(server);
        screen = tab.requireView();
    }

    /** The account's AWCC token on the stand-in. */
    private void token(String token) {
        // Reads account 100's whole modules object, sets only awccToken, and writes the object
        // back as the modules change, so the other module fields are sent along unchanged.
        JsonObject modules = server.store.get("accounts", 100).getAsJsonObject("modules");
        modules.addProperty("awccToken", token);
        JsonObject changes = new JsonObject();
        changes.add("modules", modules);
        server.store.update("accounts", 100, changes);
    }

    /** Leaves the tab for the first one and comes back. */
    private void reopen() {
        // Index 0 is the first tab and 5 is the accounts tab, the same index HomeTabs.tab uses
        // below; switching away and back makes the tab load again.
        HomeTabs.select((HomeActivity) tab.requireActivity(), 0);
        HomeTabs.select((HomeActivity) tab.requireActivity(), 5);
        screen = tab.requireView();
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only the rows the adapter has bound are read, in list order; a hidden label is recorded
        // as "-" so that every row keeps its place in the result.
        for (View row : AccountScreens.bound(list)) {
            TextView view = row.findViewById(id);
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-");
        }
        return texts;
    }

    private List<String> names() {
        return texts(screen.findViewById(R.id.rvCuentas), R.id.labelName);
    }

    private void tapAccount(String name) {
        AccountScreens.tapAccount(tab, name);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Idling the main looper after the click lets posted work, such as adapter updates and
        // panel toggles, run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void listsTheDealersAccountsByLineAndNumber() {
        openList();
        // Accounts come ordered by the line prefix of their number and then by the number itself,
        // not by name, as the paired number list shows.
        assertEquals(List.of("Casa Gómez", "Farmacia Central", "Cuenta Demo", "Depósito Norte"), names());
        assertEquals(List.of("01-0007", "01-0042", "01-0100", "02-0001"), texts(screen.findViewById(R.id.rvCuentas), R.id.labelNumber));
        assertEquals(View.GONE, visibility(R.id.fra_mov_lay_moduledisabled));
    }

    @Test
    public void withoutAccountsTokenTheModuleIsDisabled() {
        // An empty token makes the tab show the module-disabled layout and hide both the list and
        // the filter card.
        token("");
        tab = HomeTabs.tab(server, 5);
        screen = tab.requireView();
        assertEquals(View.VISIBLE, visibility(R.id.fra_mov_lay_moduledisabled));
        assertEquals(View.GONE, visibility(R.id.swipeContainer));
        assertEquals(View.GONE, visibility(R.id.cvFilter));
    }

    @Test
    public void aRefusedListOffersRetry() {
        openList();
        // The token is changed only after the first load, so the refusal is met on the reload that
        // reopen triggers; "otro" is refused while "awcc-100" is accepted.
        token("otro");
        reopen();
        TestBackend.idleUntil(() -> visibility(R.id.layoutReintentarDispositivos) == View.VISIBLE);
        assertEquals(View.GONE, visibility(R.id.rvCuentas));

        // The accepted token is restored before the retry, so the retry button's load succeeds and
        // brings back all four accounts.
        token("awcc-100");
        click(R.id.buttonReintentarDispositivos);
        TestBackend.idleUntil(() -> visibility(R.id.rvCuentas) == View.VISIBLE);
        assertEquals(4, names().size());
        assertEquals(View.GONE, visibility(R.id.layoutReintentarDispositivos));
    }

    @Test
    public void padlocksFilterAndTheOrderPanelSorts() {
        openList();
        // The closed padlock keeps the two locked accounts and the open padlock switches to the
        // two unlocked ones; tapping the open padlock a second time clears the filter.
        click(R.id.ivCandadoCerrado);
        assertEquals(List.of("Farmacia Central", "Depósito Norte"), names());
        click(R.id.ivCandadoAbierto);
        assertEquals(List.of("Casa Gómez", "Cuenta Demo"), names());
        click(R.id.ivCandadoAbierto);
        assertEquals(4, names().size());

        // Opening the order panel hides the padlock panel; choosing an order closes the panel and
        // sorts the list again.
        click(R.id.ivFiltroOrden);
        assertEquals(View.VISIBLE, visibility(R.id.filtroOrden));
        assertEquals(View.GONE, visibility(R.id.filtroCandado));
        click(R.id.rbFiltroFecha);
        assertEquals(List.of("Depósito Norte", "Farmacia Central", "Cuenta Demo", "Casa Gómez"), names());
        assertEquals(View.GONE, visibility(R.id.filtroOrden));
        click(R.id.ivFiltroOrden);
        click(R.id.rbFiltroNombre);
        assertEquals(List.of("Casa Gómez", "Cuenta Demo", "Depósito Norte", "Farmacia Central"), names());
        // The padlock filter applies on top of the chosen name order, so the locked accounts come
        // out alphabetically here rather than in the default order.
        click(R.id.ivCandadoCerrado);
        assertEquals(List.of("Depósito Norte", "Farmacia Central"), names());

        // After leaving the tab and coming back, all four accounts return and the padlock filter
        // uses the default order, so neither the filter nor the chosen order is kept.
        reopen();
        TestBackend.idleUntil(() -> visibility(R.id.rvCuentas) == View.VISIBLE);
        assertEquals(4, names().size());
        click(R.id.ivCandadoCerrado);
        assertEquals(List.of("Farmacia Central", "Depósito Norte"), names());
    }

    @Test
    public void summaryShowsTheAccountAndItsButtons() {
        openList();
        tapAccount("Farmacia Central");
        assertEquals(View.VISIBLE, visibility(R.id.rlInfoAccount));
        assertEquals(View.GONE, visibility(R.id.rlAccounts));
        assertEquals("Farmacia Central", ((TextView) screen.findViewById(R.id.labelAccount)).getText().toString());
        assertEquals("Av. Rivadavia 1200", ((TextView) screen.findViewById(R.id.labelAddress)).getText().toString());
        // The event label holds the event name and, on a second line, its date and time.
        assertEquals("ROBO\n02/05/2024 22:15", ((TextView) screen.findViewById(R.id.labelEvent)).getText().toString());
        assertEquals(RenvaTroApplication.getInstance().getColor(R.color.lockedColor),
                ((CardView) screen.findViewById(R.id.cvLocking)).getCardBackgroundColor().getDefaultColor());
        assertEquals(R.drawable.ic_locked, shadowOf(((ImageView) screen.findViewById(R.id.ivLocking)).getDrawable()).getCreatedFromResId());
        // The history button and the commands card's colour change only after the backend answers,
        // so the test waits for both instead of asserting at once.
        TestBackend.idleUntil(() -> visibility(R.id.btnHistorialComandosEnviados) == View.VISIBLE);
        CardView commands = screen.findViewById(R.id.btnComandos);
        TestBackend.idleUntil(() -> commands.getCardBackgroundColor().getDefaultColor() == RenvaTroApplication.getInstance().getColor(R.color.orange));
        assertTrue(commands.isEnabled());

        click(R.id.btnCerrarInfo);
        assertEquals(View.VISIBLE, visibility(R.id.rlAccounts));
        assertEquals(View.GONE, visibility(R.id.btnHistorialComandosEnviados));
        // An account without remote commands gives a toast, an empty event label, a commands card
        // that is disabled and coloured as disabled, no history button, and the unlocked icon.
        tapAccount("Casa Gómez");
        TestBackend.idleUntil(() -> text(R.string.noremote_commands).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((TextView) screen.findViewById(R.id.labelEvent)).getText().toString());
        assertEquals(RenvaTroApplication.getInstance().getColor(R.color.buttonDisabled), commands.getCardBackgroundColor().getDefaultColor());
        assertFalse(commands.isEnabled());
        assertEquals(View.GONE, visibility(R.id.btnHistorialComandosEnviados));
        assertEquals(R.drawable.ic_unlocked, shadowOf(((ImageView) screen.findViewById(R.id.ivLocking)).getDrawable()).getCreatedFromResId());
    }

    /** Each account tapped (with and without commands), then the screen gone before the answers arrive. */
    @Test
    public void commandsAnsweredAfterTheScreenWentAwayAreIgnored() {
        openList();
        // Tapping every bound row starts the summary requests for each account, covering accounts
        // both with and without commands.
        for (View row : AccountScreens.bound(screen.findViewById(R.id.rvCuentas))) {
            row.performClick();
        }
        // The fragment is removed while those requests are still pending; the two-second idle lets
        // their answers arrive, and the test passes only if handling them does not fail once the
        // fragment has no context.
        tab.getParentFragmentManager().beginTransaction().remove(tab).commitNow();
        long end = System.currentTimeMillis() + 2000;
        TestBackend.idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(tab.getContext());
    }

    private RecyclerView openCommands(String account) {
        openList();
        tapAccount(account);
        click(R.id.btnComandos);
        assertEquals(View.VISIBLE, visibility(R.id.flDataAccount));
        assertEquals(View.GONE, visibility(R.id.llInfoAccount));
        RecyclerView list = screen.findViewById(R.id.list_comandos);
        // Waits until the adapter has rows or the empty-commands card shows, so the helper serves
        // accounts both with and without commands.
        TestBackend.idleUntil(() -> list.getAdapter().getItemCount() > 0 || visibility(R.id.cvComandosVacio) == View.VISIBLE);
        return list;
    }

    private AlertDialog confirm(RecyclerView list, int position) {
        // Tapping a command row opens a confirmation dialog, which is taken to be the latest
        // dialog shown.
        AccountScreens.bound(list).get(position).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Returns null when the latest dialog has no standard message view.
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void aConfirmedCommandIsSentAndTheListComesBack() {
        RecyclerView list = openCommands("Farmacia Central");
        assertEquals(List.of("Armar sistema", "Desarmar sistema"), texts(list, R.id.txt_cmd));
        AlertDialog dialog = confirm(list, 0);
        assertEquals("¿Desea enviar el comando Armar sistema?", dialogMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(() -> visibility(R.id.llComandoEnviado) == View.VISIBLE);
        assertEquals(View.GONE, visibility(R.id.flDataAccount));
        List<JsonObject> sent = server.store.where("sentCommands", "CuentaId", "2001");
        // The newest sent command is taken to be the last entry the store returns for this
        // CuentaId.
        JsonObject last = sent.get(sent.size() - 1);
        assertEquals("Armar sistema", Store.value(last, "cmdCObservaciones"));
        assertEquals("1", Store.value(last, "cmdNEstado"));
        assertEquals("Ana Pérez", Store.value(last, "username"));

        // The sent confirmation stays up only briefly; advancing the clock by two seconds brings
        // the view back to the account list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, visibility(R.id.rlAccounts));
        assertEquals(View.GONE, visibility(R.id.llComandoEnviado));
    }

    @Test
    public void aFailedSendShowsTheErrorAndAnAccountWithoutCommandsTheEmptyCard() {
        RecyclerView list = openCommands("Farmacia Central");
        // Deleting command 12 from the store makes the send of the second row fail, which shows
        // the error dialog; the account still has three sent commands, the same count the history
        // test lists, so the failed send added none.
        server.store.delete("commands", 12);
        confirm(list, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(() -> text(R.string.send_error_command).equals(dialogMessage()));
        assertEquals(3, server.store.where("sentCommands", "CuentaId", "2001").size());

        // Closing the data frame returns to the account summary, not to the account list.
        click(R.id.btnCerrar);
        assertEquals(View.GONE, visibility(R.id.flDataAccount));
        assertEquals(View.VISIBLE, visibility(R.id.llInfoAccount));
        click(R.id.btnCerrarInfo);
        tapAccount("Casa Gómez");
        TestBackend.idleUntil(() -> text(R.string.noremote_commands).equals(ShadowToast.getTextOfLatestToast()));
        click(R.id.btnComandos);
        TestBackend.idleUntil(() -> visibility(R.id.cvComandosVacio) == View.VISIBLE);
        assertEquals(View.GONE, visibility(R.id.list_comandos));
    }

    @Test
    public void sentHistoryListsCommandsByDayAndCloses() {
        openList();
        tapAccount("Farmacia Central");
        TestBackend.idleUntil(() -> visibility(R.id.btnHistorialComandosEnviados) == View.VISIBLE);
        click(R.id.btnHistorialComandosEnviados);
        RecyclerView list = screen.findViewById(R.id.list_comandos);
        // History rows load asynchronously, so the test waits for exactly three of them before
        // reading the labels.
        TestBackend.idleUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(text(R.string.sent_commands), ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        // The rows run newest first, and the third row's date label is hidden and so read as "-",
        // in line with the grouping by day in the test name.
        assertEquals(List.of("02/05/2024", "01/05/2024", "-"), texts(list, R.id.txt_datetime));
        assertEquals(List.of("Armar sistema", "Desarmar sistema", "Armar sistema"), texts(list, R.id.txt_cmd));
        assertEquals(List.of("Estado: En proceso", "Estado: Error", "Estado: Procesado"), texts(list, R.id.tvStatus));
        assertEquals(List.of("Usuario: Ana Pérez", "Usuario: Luis Díaz", "Usuario: Ana Pérez"), texts(list, R.id.email));
        assertEquals(List.of("Hora: 21:10:00", "Hora: 18:05:00", "Hora: 09:30:00"), texts(list, R.id.tvHour));

        click(R.id.btnCerrar);
        assertEquals(View.GONE, visibility(R.id.flDataAccount));
        assertEquals(View.VISIBLE, visibility(R.id.llInfoAccount));
    }

    @Test
    public void sentHistoryErrorOffersRetry() {
        openList();
        tapAccount("Farmacia Central");
        TestBackend.idleUntil(() -> visibility(R.id.btnHistorialComandosEnviados) == View.VISIBLE);
        // Clearing the login after the summary has loaded makes the history request fail, which
        // shows the retry view and hides the swipe layout.
        RenvaTroApplication.getSession().clearLogin();
        click(R.id.btnHistorialComandosEnviados);
        TestBackend.idleUntil(() -> visibility(R.id.view_retry) == View.VISIBLE);
        assertEquals(View.GONE, visibility(R.id.swipe_refresh));
    }
    @Test
    public void eventsHistoryShowsOnlyForAnAccountWithEvents() {
        openList();
        tapAccount("Cuenta Demo");
        TestBackend.idleUntil(() -> visibility(R.id.btnHistorialEventos) == View.VISIBLE);
        click(R.id.btnHistorialEventos);
        assertEquals(View.VISIBLE, visibility(R.id.flDataAccount));
        // The events screen is a child fragment placed in the data frame and is identified by its
        // class name.
        assertEquals("account.events.AccountEventsFragment", tab.getChildFragmentManager().findFragmentById(R.id.flDataAccount).getClass().getName());

        click(R.id.btnCerrar);
        assertEquals(View.VISIBLE, visibility(R.id.llInfoAccount));
        click(R.id.btnCerrarInfo);
        tapAccount("Farmacia Central");
        TestBackend.idleUntil(() -> visibility(R.id.btnHistorialComandosEnviados) == View.VISIBLE);
        // This account has commands but no events, so its events button stays hidden even after
        // its history button appears.
        assertEquals(View.GONE, visibility(R.id.btnHistorialEventos));
    }
}
