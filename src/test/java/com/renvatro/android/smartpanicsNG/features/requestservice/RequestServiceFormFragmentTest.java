/*
 * Drives the technical-service request form, which Home shows in its function frame, against the
 * test backend. setUp opens it from Home's menu and keeps its root view, so every helper reads
 * from that one screen. Tests choose a service type and wait for the server-fed service spinner
 * and contact field. They then fill contact and observation and check the send button's state, the
 * created servtec record, the retry panel on failure, and the return to the list screen about two
 * seconds after success.
 */
package com.renvatro.android.smartpanicsNG.features.requestservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.view.View;
import android.widget.Spinner;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendServer;
import backend.Store;
import testsupport.HomeTabs;
import testsupport.TestBackend;

/** Request a technical service (type, service, contact, observation) → created on the server; from Home's menu ▸ Technical service ▸ SmartPanics. */
@RunWith(RobolectricTestRunner.class)
public class RequestServiceFormFragmentTest {

    private BackendServer server;
    private HomeActivity host;
    private View screen;

    @Before
    public void setUp() {
        server = TestBackend.start();
        host = HomeTabs.open(0);
        // The click's fragment transaction commits only once the looper idles, which must happen
        // before shown() is read.
        HomeTabs.menu(host, R.id.llServicioTecnico).requireView().findViewById(R.id.viewSmartPanics).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This view is read once. Checks that the form has left go through shown() instead.
        screen = shown().requireView();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Whatever fragment is in Home's function frame right now, which changes as the form opens and
     * closes.
     */
    private Fragment shown() {
        return host.getSupportFragmentManager().findFragmentById(R.id.flFunciones);
    }

    private CardView ok() {
        return screen.findViewById(R.id.buttonOk);
    }

    /** Picks "Correctivo" and waits for its services and the account's contacts. */
    private void pickCorrectiveService() {
        ((Spinner) screen.findViewById(R.id.spinnerTypeService)).setSelection(2, false);
        // The service spinner shows and the contact field is enabled only after both server loads
        // finish. The seed data then gives exactly two services, with "Batería baja" selected
        // first.
        Spinner services = screen.findViewById(R.id.spinnerService);
        TestBackend.idleUntil(() -> services.isShown() && screen.findViewById(R.id.autoCompleteTextContact).isEnabled());
        assertEquals("Batería baja", services.getSelectedItem().toString());
        assertEquals(2, services.getCount());
    }

    /**
     * Fills both fields; the tests read the send button straight after, so they expect it to be
     * re-evaluated on every edit.
     */
    private void fill(String contact, String observation) {
        ((AutoCompleteTextView) screen.findViewById(R.id.autoCompleteTextContact)).setText(contact);
        ((EditText) screen.findViewById(R.id.editTextObser)).setText(observation);
    }

    @Test
    public void completeFormCreatesTheServiceAndCloses() {
        // Send stays disabled until a type and its service are chosen.
        assertFalse(ok().isEnabled());
        pickCorrectiveService();
        fill("María Gómez", "No anda el sensor de la cocina");
        assertTrue(ok().isEnabled());
        // An enabled send button uses lockedColor; the disabled one uses buttonDisabled.
        assertEquals(host.getColor(R.color.lockedColor), ok().getCardBackgroundColor().getDefaultColor());

        ok().performClick();
        TestBackend.idleUntil(() -> screen.findViewById(R.id.llServicioSolicitado).isShown());
        // TS-COR-2 is the key of the selected seeded service, and 100 is the enrolled account. The
        // success toast quotes the new record's id.
        JsonObject created = server.store.where("servtec", "tip_idKey", "TS-COR-2").get(0);
        assertEquals("Servicio creado con el número " + Store.value(created, Store.ID), ShadowToast.getTextOfLatestToast());
        assertEquals("TS-COR-2", Store.value(created, "tip_idKey"));
        assertEquals("100", Store.value(created, "CuentaId"));
        assertEquals("María Gómez", Store.value(created, "stc_ccontacto"));
        assertEquals("No anda el sensor de la cocina", Store.value(created, "descripcion"));

        // Two seconds after success, the frame goes back to RequestServiceFragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown() instanceof RequestServiceFragment);
    }

    @Test
    public void closingWithinTheTwoSecondsAfterCreationLeavesTheFormOnce() {
        pickCorrectiveService();
        fill("María Gómez", "Revisar");
        ok().performClick();
        TestBackend.idleUntil(() -> screen.findViewById(R.id.llServicioSolicitado).isShown());
        // Closing during that two-second wait and then letting the delay run still leaves the list
        // screen shown.
        screen.findViewById(R.id.btnCerrar).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown() instanceof RequestServiceFragment);
    }

    @Test
    public void typeWithoutServicesKeepsSendDisabledWhileTyping() {
        // Deleting service type 4 leaves position 3 with no services, so send stays off even with
        // both fields filled.
        server.store.delete("tiposervicio", 4);
        ((Spinner) screen.findViewById(R.id.spinnerTypeService)).setSelection(3, false);
        TestBackend.idleUntil(() -> screen.findViewById(R.id.spinnerService).isShown());
        fill("María Gómez", "Instalar una cámara");
        assertFalse(ok().isEnabled());
    }

    @Test
    public void emptyObservationOrContactKeepsSendDisabled() {
        pickCorrectiveService();
        fill("María Gómez", "");
        assertFalse(ok().isEnabled());
        // A disabled button switches to the disabled color as well.
        assertEquals(host.getColor(R.color.buttonDisabled), ok().getCardBackgroundColor().getDefaultColor());
        fill("", "Texto");
        assertFalse(ok().isEnabled());
    }

    @Test
    public void serverErrorShowsRetryWhichResends() {
        pickCorrectiveService();
        fill("María Gómez", "Revisar");
        // Removing the phone's account record makes creation fail. The retry panel then shows and
        // no record is created.
        JsonObject phone = server.store.all("smartpaniccuenta").get(0);
        server.store.delete("smartpaniccuenta", Store.value(phone, Store.ID));
        ok().performClick();
        TestBackend.idleUntil(() -> screen.findViewById(R.id.layoutReintentarDispositivos).isShown());
        assertTrue(server.store.where("servtec", "tip_idKey", "TS-COR-2").isEmpty());

        // Putting the same record back and pressing retry creates exactly one service, not two.
        server.store.insert("smartpaniccuenta", phone);
        screen.findViewById(R.id.buttonReintentarDispositivos).performClick();
        TestBackend.idleUntil(() -> screen.findViewById(R.id.llServicioSolicitado).isShown());
        assertEquals(1, server.store.where("servtec", "tip_idKey", "TS-COR-2").size());
    }
}
