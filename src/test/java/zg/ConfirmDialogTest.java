/*
 * Robolectric test that shows ConfirmDialog twice over a FragmentActivity, with both dialogs
 * feeding one results list. The list's order therefore records the clicks: cancel on the
 * two-button dialog, then accept on the one-button one.
 */
package zg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The callers cast the result to Boolean: accept gives true, cancel false. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    @Test
    public void acceptGivesTrueCancelGivesFalse() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Object> results = new ArrayList<>();

        // The arguments are no title, the message, true for a cancel button, and a positive label
        // that replaces the default one.
        AlertDialog twoButtons = new ConfirmDialog(activity, null, "¿Borrar?", true, "Borrar", results::add);
        twoButtons.show();
        assertEquals("Borrar", twoButtons.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        twoButtons.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs what the click posted, so the dismissal has happened before
        // the next check.
        ShadowLooper.idleMainLooper();
        assertFalse(twoButtons.isShowing());

        // With false the negative button is hidden, and a null label leaves the positive button
        // reading "Aceptar".
        AlertDialog oneButton = new ConfirmDialog(activity, "Aviso", "Sin GPS", false, null, results::add);
        oneButton.show();
        assertEquals(View.GONE, oneButton.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals("Aceptar", oneButton.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        oneButton.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of(Boolean.FALSE, Boolean.TRUE), results);
    }
}
