/*
 * Callbacks that RemoteCommandsPresenter drives; showCommands(null) is how it asks for the empty
 * state.
 */
package com.renvatro.android.smartpanicsNG.features.remotecommands.enviarcomandos

import com.renvatro.android.smartpanicsNG.domain.model.commands.Command

/** What the remote-commands presenter shows on its screen. */
interface CommandsView {
    fun setRefreshing(isRefreshing: Boolean)
    fun showProgress(show: Boolean)
    fun showCommands(commands: List<Command>?)
    fun showToastSuccess()
    fun showSendError()
    fun showRetry(show: Boolean)
}
