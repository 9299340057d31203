/*
 * Drives the commands screen opened from Home's menu under Robolectric against a local HTTP
 * backend, one per test, and checks both the screen and what the backend stored. Each test seeds
 * or reads server.store directly, reaches the screen through open(), then waits with
 * TestBackend.idleUntil for asynchronous loads before asserting. The tests cover three cases:
 * sending a command through its confirmation dialog, rebinding a row to a command whose config
 * names no icon, and entering the sent history and closing back out twice.
 */
package ze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import backend.BackendServer;
import backend.Store;
import testsupport.AccountScreens;
import testsupport.HomeTabs;
import testsupport.TestBackend;

/** From My commands (Home's menu): the user's own account's commands, a command sent, and the sent history. */
@RunWith(RobolectricTestRunner.class)
public class CommandsFragmentTest {

    private BackendServer server;
    /**
     * Set by open(); a test must call open() before reading home or screen.
     */
    private HomeActivity home;
    private View screen;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens the first Home tab and the llComandos menu entry, and returns the commands list once
     * its adapter holds a row. Commands arrive from the backend asynchronously, so reading rows
     * any earlier would find none.
     */
    private RecyclerView open() {
        home = HomeTabs.open(0);
        screen = HomeTabs.menu(home, R.id.llComandos).requireView();
        RecyclerView list = screen.findViewById(R.id.list_comandos);
        TestBackend.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    @Test
    public void sendsACommandOfTheUsersAccount() {
        RecyclerView list = open();
        assertEquals("Ana Pérez", ((TextView) screen.findViewById(R.id.labelAccount)).getText().toString());
        assertEquals("Abrir portón", ((TextView) AccountScreens.bound(list).get(0).findViewById(R.id.txt_cmd)).getText().toString());
        // The icon is fetched separately, through the backend's /Comandos route, so the test waits
        // for a drawable instead of asserting at once.
        TestBackend.idleUntil(() -> ((ImageView) AccountScreens.bound(list).get(0).findViewById(R.id.img_cmd)).getDrawable() != null);
        // With no sent command stored yet, the history button is expected to end up hidden.
        TestBackend.idleUntil(() -> screen.findViewById(R.id.btnHistorialComandosEnviados).getVisibility() == View.GONE);

        // Tapping the row opens a confirmation AlertDialog; the command is sent only through its
        // positive button.
        AccountScreens.bound(list).get(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(() -> screen.findViewById(R.id.llComandoEnviado).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.flComandos).getVisibility());
        // The backend records each sent command with the command's name in cmdCObservaciones, so
        // this checks that the POST for account 100 reached it.
        List<JsonObject> sent = server.store.where("sentCommands", "CuentaId", "100");
        assertEquals("Abrir portón", Store.value(sent.get(0), "cmdCObservaciones"));
        // Advancing the main looper's clock by two seconds lets a delayed task run, after which
        // the commands frame is expected back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.flComandos).getVisibility());
    }

    @Test
    public void aRowReusedForACommandWithoutIconShowsNoIcon() {
        // A config of an empty object names no icon file, so the backend's /Comandos route finds
        // nothing to serve for this command.
        JsonObject plain = new JsonObject();
        plain.addProperty("id", "22");
        plain.addProperty("CuentaId", "100");
        plain.addProperty("name", "Luz del patio");
        plain.addProperty("config", "{}");
        server.store.insert("commands", plain);
        RecyclerView list = open();
        RecyclerView.Adapter adapter = list.getAdapter();
        // A holder made by hand lets the test bind one row view to two positions, as a
        // RecyclerView does when it recycles a row.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        ImageView icon = row.itemView.findViewById(R.id.img_cmd);
        // Rebinding position 0 on each poll keeps the holder showing the first command until its
        // icon drawable arrives.
        TestBackend.idleUntil(() -> {
            adapter.bindViewHolder(row, 0);
            return icon.getDrawable() != null;
        });
        // The inserted command is expected at position 1; rebinding the same holder to it must
        // clear the first command's icon, not keep it.
        adapter.bindViewHolder(row, 1);
        assertEquals("Luz del patio", ((TextView) row.itemView.findViewById(R.id.txt_cmd)).getText().toString());
        assertNull(icon.getDrawable());
    }

    @Test
    public void historyOpensFromTheCommandsAndClosesBackToThem() {
        // One stored sent command should make the history button become visible.
        server.store.insert("sentCommands", sentCommand());
        open();
        TestBackend.idleUntil(() -> screen.findViewById(R.id.btnHistorialComandosEnviados).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.btnHistorialComandosEnviados).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The history reuses the list_comandos view, so the list is looked up again and waited on
        // until its adapter holds exactly the one stored row.
        RecyclerView history = screen.findViewById(R.id.list_comandos);
        TestBackend.idleUntil(() -> history.getAdapter() != null && history.getAdapter().getItemCount() == 1);
        View row = AccountScreens.bound(history).get(0);
        // The row shows only the day part of fechaHora, and state 6 is expected as this status
        // text.
        assertEquals("03/05/2024", ((TextView) row.findViewById(R.id.txt_datetime)).getText().toString());
        assertEquals("Estado: Vencido", ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());

        // The first btnCerrar tap leaves the history for the commands title; the second closes
        // flFunciones and shows the pager again.
        screen.findViewById(R.id.btnCerrar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Comandos remotos", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        screen.findViewById(R.id.btnCerrar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, home.findViewById(R.id.flFunciones).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.pager).getVisibility());
    }

    /** A sent command of the user's account, as the stand-in stores them. */
    private static JsonObject sentCommand() {
        JsonObject sent = new JsonObject();
        sent.addProperty("CuentaId", "100");
        sent.addProperty("fechaHora", "03/05/2024 07:45:00");
        sent.addProperty("cmd_tfechahora", "2024-05-03T07:45:00");
        sent.addProperty("cmdCObservaciones", "Abrir portón");
        // State 6, not the 1 the backend stores for a newly sent command, is what gives the status
        // text checked in the history test.
        sent.addProperty("cmdNEstado", "6");
        sent.addProperty("username", "Ana Pérez");
        return sent;
    }
}
