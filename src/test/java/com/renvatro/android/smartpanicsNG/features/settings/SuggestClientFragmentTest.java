/*
 * Checks Settings ▸ Suggest a client. When all four fields are filled, the server stores one
 * mailprogram record sent to the account's contact email, with account 100 and an HTML body. An
 * empty field is refused locally with a toast, and a stopped server gives an error toast and keeps
 * the form open. setUp sets the contact email before any test opens settings.
 */
package com.renvatro.android.smartpanicsNG.features.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.BackendServer;
import testsupport.Enrolment;
import testsupport.TestBackend;

/** Settings ▸ Suggest a client mails the suggestion through the server. */
@RunWith(RobolectricTestRunner.class)
public class SuggestClientFragmentTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        Enrolment.configure(server, "contactEmail", "ventas@seguridad-demo.example");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens a fresh settings host, types name, surname, mail and phone, and presses send. It
     * returns the host so later edits can reuse the same form.
     */
    private SettingsHost suggest(String name, String surname, String mail, String phone) {
        SettingsHost host = SettingsHost.open();
        assertTrue(host.tap(R.id.rowSuggest) instanceof SuggestClientFragment);
        ((EditText) host.findViewById(R.id.inputName)).setText(name);
        ((EditText) host.findViewById(R.id.inputSurname)).setText(surname);
        ((EditText) host.findViewById(R.id.inputMail)).setText(mail);
        ((EditText) host.findViewById(R.id.inputTel)).setText(phone);
        host.findViewById(R.id.buttonSuggest).performClick();
        return host;
    }

    private static String text(int id) {
        return RenvaTroApplication.getInstance().getString(id);
    }

    @Test
    public void suggestionIsMailedToTheDealer() {
        // The angle brackets in the name check that user input is HTML-escaped in the mail body.
        SettingsHost host = suggest("Luis <Gómez>", "Ruiz", "luis@example.com", "1166667777");
        TestBackend.idleUntil(() -> text(R.string.suggest_send_ok).equals(ShadowToast.getTextOfLatestToast()));
        List<JsonObject> mails = server.store.where("mailprogram", "asunto", text(R.string.suggest_client_2));
        assertEquals(1, mails.size());
        assertEquals("ventas@seguridad-demo.example", mails.get(0).get("destino").getAsString());
        assertEquals("100", mails.get(0).get("CuentaId").getAsString());
        String body = mails.get(0).get("cuerpo").getAsString();
        // The body escapes < and > from the input, and also carries the enrolled user's own name
        // and phone. If the check fails, the body is the failure message.
        assertTrue(body, body.contains("Nombre: Luis &lt;Gómez&gt;<br>Apellido: Ruiz") && body.contains("Nombre: Ana Pérez<br>Teléfono: 1155550000"));
        TestBackend.idleUntil(() -> host.shown() instanceof SettingsFragment);
    }

    @Test
    public void emptyFieldIsRefusedAndServerErrorIsReported() {
        SettingsHost host = suggest("Luis", "", "luis@example.com", "1166667777");
        // An empty surname is stopped before any request, so no mail record exists.
        assertEquals(text(R.string.complete_all_fields), ShadowToast.getTextOfLatestToast());
        assertTrue(server.store.where("mailprogram", "asunto", text(R.string.suggest_client_2)).isEmpty());

        // With the server down, a now-complete form must report the send error and stay on the
        // suggest screen.
        server.stop();
        ((EditText) host.findViewById(R.id.inputSurname)).setText("Ruiz");
        host.findViewById(R.id.buttonSuggest).performClick();
        TestBackend.idleUntil(() -> text(R.string.suggest_send_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.shown() instanceof SuggestClientFragment);
    }
}
