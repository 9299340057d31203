/*
 * Checks the contacts module. setUp opens it and waits for both contacts, so every test begins
 * with a loaded list. Tapping a row asks for confirmation before calling. The call intent is
 * started only when CALL_PHONE has been granted. A reply that can't be read on refresh shows the
 * connection-error toast and stops the spinner.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonParser;

import com.renvatro.android.Security24.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;

import backend.BackendServer;
import testsupport.AccountScreens;
import testsupport.TestBackend;

/** The account's phone contacts; a tap, once confirmed, calls the contact (only with CALL_PHONE). */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    private BackendServer server;
    private ListView list;

    @Before
    public void setUp() {
        server = TestBackend.start();
        list = AccountScreens.view(AccountScreens.open(server, "Contactos")).findViewById(R.id.listContactos);
        TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Row 1 is Juan Pérez, 1144441111. The method taps it, checks the dialog text and confirms. It
     * returns the next started activity's intent, which is null if nothing was started.
     */
    private Intent confirmCallOnSecondRow() {
        list.performItemClick(null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Desea llamar al 1144441111?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so any work posted by the positive button runs before the started
        // activities are checked.
        ShadowLooper.idleMainLooper();
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }

    @Test
    public void listsContactsAndCallsTheConfirmedOne() {
        assertEquals(Arrays.asList("Marta Ruiz | 1144442222", "Juan Pérez | 1144441111 | General"), AccountScreens.rows(list));
        // Permission is granted before confirming. Without it, the same flow starts nothing, as
        // the last test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent call = confirmCallOnSecondRow();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1144441111", call.getDataString());
    }

    @Test
    public void unreadableReplyOnRefreshShowsToastAndStopsTheSpinner() throws Exception {
        // Turning record 1's name into an object leaves the reply in a shape the screen is
        // expected to reject.
        server.store.update("telefonoscuenta", 1, JsonParser.parseString("{\"tel_cnombre\":{}}").getAsJsonObject());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // The refresh listener is read from SwipeRefreshLayout's private mListener field, which
        // reproduces a pull gesture without touch events. This depends on that field name staying
        // the same in the library.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(swipe)).onRefresh();
        AccountScreens.connectionErrorToast();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void withoutCallPermissionNothingIsDialled() {
        // CALL_PHONE is never granted here, so confirming leaves no started activity.
        assertNull(confirmCallOnSecondRow());
    }
}
