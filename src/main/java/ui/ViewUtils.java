/*
 * Static helpers that set a view's visibility and open the soft keyboard.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Visibility helpers: show = VISIBLE, hide = GONE, makeInvisible = INVISIBLE. */
public final class ViewUtils {
    /**
     * Private, so the class is never instantiated.
     */
    private ViewUtils() {
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    public static void makeInvisible(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    /** Opens the soft keyboard for the focused view (or the window when nothing has focus). */
    public static void showKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Falling back to the decor view lets the request go ahead when no view has focus.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not explicitly asked for by the user, so the system
        // may ignore it.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
