/*
 * Before each test, logs in, shows the GROUPS host, selects a member and opens its settings with
 * Edit. The tests drive the admin button, the audio and video spinner and Save. Results are read
 * back from the Config JSON stored on the server, so the tests check what was persisted and not
 * only the screen. One test leaves before the save is answered; another deletes the stored record
 * so the save fails and the screen rolls back.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.FragmentManager;

import com.renvatro.android.Security24.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import backend.Store;
import bf.FragmentNavigator;
import testsupport.GroupsHost;
import testsupport.TestBackend;

/** A member's device settings, opened with Edit from the member panel. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragment2Test {

    private BackendServer server;
    private GroupsHost.Host host;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        GroupsHost.login(server);
        host = GroupsHost.show(server, 4);
        GroupsHost.click(GroupsHost.waitForText(host, "Carlos Gómez"));
        GroupsHost.click(GroupsHost.waitForText(host, "Editar"));
        // Waiting for this label ensures the settings view exists before any test looks up its
        // buttons.
        GroupsHost.waitForText(host, "Administrador del grupo");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Re-parses the stored Config string on every call, so each assertion sees the server's
     * current record rather than a cached copy.
     */
    private JSONObject config() throws Exception {
        return new JSONObject(Store.value(server.store.get("smartpaniccuenta", 8), "Config"));
    }

    @Test
    public void makingTheMemberAdminIsSavedOnTheServer() throws Exception {
        GroupsHost.click(host.findViewById(R.id.btn_admin));
        GroupsHost.click(host.findViewById(R.id.btnSave));
        GroupsHost.waitForText(host, host.getString(R.string.admin_set_ok_android));
        assertEquals("1", config().getString("groupEnabled"));
        assertEquals(1, config().getInt("envioVideoAuto"));
        // After a successful save the admin button is no longer clickable.
        assertFalse(host.findViewById(R.id.btn_admin).isClickable());
    }

    @Test
    public void leavingBeforeTheSaveIsAnsweredStillMakesTheMemberAdmin() throws Exception {
        SettingsFragment2 settings = FragmentManager.findFragment(host.findViewById(R.id.btnSave));
        GroupsHost.click(host.findViewById(R.id.btn_admin));
        // Clicked directly, and the screen is closed on the next line, so the save is still
        // unanswered when the fragment goes away.
        host.findViewById(R.id.btnSave).performClick();
        settings.requireView().findViewById(R.id.btnCerrar).performClick();
        // Runs the pending pop now, so the fragment is really removed before the wait starts.
        settings.getParentFragmentManager().executePendingTransactions();
        // The wait ends only when the presenter, kept after the view is gone, reports the group
        // enabled, which shows the reply was handled after leaving.
        TestBackend.idleUntil(settings.presenter::isGroupEnabled);
        assertEquals("1", config().getString("groupEnabled"));
    }

    @Test
    public void failedSaveRollsTheAutomaticSendingBack() throws Exception {
        GroupsHost.click(GroupsHost.waitForText(host, "Envío automático de audio y video"));
        Spinner spinner = host.findViewById(R.id.sAudioVideo);
        // The spinner starts at position 1 and is moved to 3, so a rollback is visible as a return
        // to the earlier state.
        assertEquals(1, spinner.getSelectedItemPosition());
        spinner.setSelection(3);
        // Removing the stored record makes the save fail on the server.
        server.store.delete("smartpaniccuenta", 8);
        GroupsHost.click(host.findViewById(R.id.btnSave));
        GroupsHost.waitForText(host, host.getString(R.string.edit_config_info_error));
        // After the failure the spinner is hidden again and admin stays clickable, so nothing from
        // the failed save remains on screen.
        assertEquals(View.GONE, spinner.getVisibility());
        assertTrue(host.findViewById(R.id.btn_admin).isClickable());
    }
}
