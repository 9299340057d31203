/*
 * Builds, but does not show, a dialog whose accept button calls onResult(true) and whose cancel
 * button calls onResult(false); dismissing it by back or an outside tap calls neither.
 */
package zg

import android.app.Dialog
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.renvatro.android.Security24.R

/** Explains the exact-alarm permission before it is asked: accept reports true, cancel false. */
class AlarmPermissionDialog {
    companion object {
        fun create(context: Context, onResult: (Boolean) -> Unit): Dialog =
            AlertDialog.Builder(context)
                .setMessage(R.string.permissions_exact_alarm)
                .setPositiveButton(R.string.accept) { _, _ -> onResult(true) }
                .setNegativeButton(R.string.cancel) { _, _ -> onResult(false) }
                .create()
    }
}
