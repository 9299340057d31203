/*
 * Makes the activity's window shrink to the space above the soft keyboard, so the keyboard does
 * not cover the form.
 */
package helpers;

import android.app.Activity;
import android.view.WindowManager;

/** Setup shared by the form screens: the window shrinks above the keyboard. */
public class ActivityHelper {

    public static void setup(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
