/*
 * Wraps ContextCompat.registerReceiver so callers choose export with a Boolean; the default is not
 * exported, which keeps other apps from sending to the receiver.
 */
package app.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import androidx.core.content.ContextCompat

/** Registers a receiver with the export flag that Android 13 and later require. */
object ReceiverRegistrar {
    fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter, exported: Boolean = false) {
        ContextCompat.registerReceiver(context, receiver, filter,
            if (exported) ContextCompat.RECEIVER_EXPORTED else ContextCompat.RECEIVER_NOT_EXPORTED)
    }
}
