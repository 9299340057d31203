/*
 * Callback through which the commands screen reports history requests.
 */
package com.renvatro.android.smartpanicsNG.features.remotecommands.enviarcomandos

/** The commands screen's history button was tapped. */
interface UiListenerSecond {
    fun onHistoryRequested()
}
