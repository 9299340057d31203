/*
 * A two-button dialog whose results reach the listener as boxed Integers, so listeners must
 * compare against Integer values.
 */
package zg;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.renvatro.android.Security24.R;

/** Where the profile picture comes from: the listener gets 1 for the camera, 0 for the gallery. */
public class MenuDialog extends AlertDialog {

    public MenuDialog(Context context, DialogResultListener listener) {
        super(context);
        setTitle(R.string.profile_picture);
        setButton(BUTTON_POSITIVE, context.getString(R.string.camera), (dialog, which) -> listener.onResult(1));
        // The dialog has no negative button, so back dismisses it without any result.
        setButton(BUTTON_NEUTRAL, context.getString(R.string.gallery), (dialog, which) -> listener.onResult(0));
    }
}
