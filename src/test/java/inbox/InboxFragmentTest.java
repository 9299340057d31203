/*
 * Tests the inbox screen opened from Home's notification centre against a local backend. open()
 * opens the centre if needed, taps the messages entry and keeps the root view of the fragment
 * shown in flFunciones. rowsShown() opens the screen if needed and waits until the RecyclerView is
 * shown with exactly the expected number of children. host, screen and list are filled in by these
 * helpers and shared within a test, so their order matters. The server's inbox and
 * smartpaniccuenta tables are read and changed directly, to check deletes and read marks and to
 * make loading fail.
 */
package inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonObject;

import backend.BackendServer;
import backend.Store;
import testsupport.HomeTabs;
import testsupport.TestBackend;

/** Inbox rows, selection, and delete on the server only after confirmation; opened from Home's notification centre. */
@RunWith(RobolectricTestRunner.class)
public class InboxFragmentTest {

    private BackendServer server;
    private HomeActivity host;
    private View screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    private void openNotificationCentre() {
        // Opens Home on tab 0, then the notification-centre menu entry.
        host = HomeTabs.open(0);
        HomeTabs.menu(host, R.id.llNotifCenter);
    }

    private void open() {
        if (host == null) {
            openNotificationCentre();
        }
        host.findViewById(R.id.llMessage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the fragment's root view is kept, and later lookups go through it.
        screen = host.getSupportFragmentManager().findFragmentById(R.id.flFunciones).requireView();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private RecyclerView rowsShown(int count) {
        if (screen == null) {
            open();
        }
        TestBackend.idleUntil(() -> {
            list = screen.findViewById(R.id.rvMessages);
            // list is looked up again on every poll because the RecyclerView may only appear once
            // data arrives. Matching the child count waits for the rows to be bound.
            return list != null && list.isShown() && list.getChildCount() == count;
        });
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowNameOrTitleAndUnreadInGreen() {
        RecyclerView rows = rowsShown(2);
        assertEquals("Corte de energía", text(rows.getChildAt(0), R.id.labelName));
        assertEquals("04/03/2026 10:15", text(rows.getChildAt(0), R.id.labelDate));
        // The first row, which is unread, has its name drawn in horarioGreen.
        assertEquals(host.getColor(R.color.horarioGreen), ((TextView) rows.getChildAt(0).findViewById(R.id.labelName)).getCurrentTextColor());
        assertEquals("Bienvenida al servicio", text(rows.getChildAt(1), R.id.labelName));
    }

    @Test
    public void selectedMessageIsDeletedOnlyAfterConfirmation() {
        RecyclerView rows = rowsShown(2);
        View deleteCard = screen.findViewById(R.id.btnBorrar);
        assertFalse(deleteCard.isShown());
        // Tapping a row's icon selects the row, which reveals the delete card. Tapping the row
        // itself opens the message instead.
        rows.getChildAt(0).findViewById(R.id.item_icon).performClick();
        assertTrue(deleteCard.isShown());

        deleteCard.performClick();
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.archiving_message_question), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestBackend.idleUntil(() -> !dialog.isShowing());
        // Cancelling leaves both server rows in place.
        assertEquals(2, server.store.all("inbox").size());

        deleteCard.performClick();
        // Each press builds a new dialog, so the wait is for one other than the cancelled dialog.
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rowsShown(1);
        // Confirming removes the row with id 1 on the server and leaves one row shown.
        assertNull(server.store.get("inbox", 1));
        assertEquals("Bienvenida al servicio", text(list.getChildAt(0), R.id.labelName));
    }

    @Test
    public void tappingARowOpensTheMessageAndMarksItRead() {
        rowsShown(2).getChildAt(0).performClick();
        assertTrue(screen.findViewById(R.id.cvMessage).isShown());
        assertEquals("Corte de energía programado el sábado de 8 a 12 h.", ((TextView) screen.findViewById(R.id.tvMessageTitle)).getText().toString());
        // Opening the message marks it read on the server, where the stored value is compared as
        // the string "true".
        TestBackend.idleUntil(() -> "true".equals(Store.value(server.store.get("inbox", 1), "read")));
    }

    @Test
    public void serverErrorShowsRetry() {
        openNotificationCentre();
        JsonObject phone = server.store.all("smartpaniccuenta").get(0);
        // Deleting the account row makes the inbox request fail, so the retry view appears.
        // Putting the row back and pressing retry loads both rows.
        server.store.delete("smartpaniccuenta", Store.value(phone, Store.ID));
        open();
        TestBackend.idleUntil(() -> screen.findViewById(R.id.view_retry).isShown());
        server.store.insert("smartpaniccuenta", phone);
        screen.findViewById(R.id.btn_retry).performClick();
        rowsShown(2);
    }
}
