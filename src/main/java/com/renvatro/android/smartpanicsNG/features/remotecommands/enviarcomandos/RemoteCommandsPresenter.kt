/*
 * Mediates between a CommandsView and two tasks. Callers attach the view, call start for the first
 * load and call stop when the screen goes away. Every view call goes through a nullable reference,
 * so a reply arriving after stop is dropped. Both operations hide their progress again on either
 * outcome.
 */
package com.renvatro.android.smartpanicsNG.features.remotecommands.enviarcomandos

import com.renvatro.android.smartpanicsNG.domain.model.commands.Command
import com.renvatro.android.smartpanicsNG.domain.model.commands.CommandsResponse
import com.renvatro.android.smartpanicsNG.domain.model.commands.SentCommand
import tasks.LoadCommandsByIdTask
import tasks.LoadCommandsTask
import ui.ApiCallback

/**
 * Loads an account's commands and sends the one chosen. Replies reach the view only while it is
 * attached (between attachView and stop). An account without commands shows the empty state.
 */
class RemoteCommandsPresenter(
    private val loadCommandsTask: LoadCommandsTask,
    private val sendCommandTask: LoadCommandsByIdTask
) {
    private var view: CommandsView? = null

    fun attachView(view: CommandsView) {
        this.view = view
    }

    fun start() = loadCommands(false)

    fun stop() {
        view = null
    }

    fun loadCommands(refresh: Boolean) {
        // A pull-to-refresh shows its own spinner, so the progress view is shown only when refresh
        // is false; loaded clears both indicators either way.
        if (!refresh) view?.showProgress(true)
        view?.showRetry(false)
        loadCommandsTask.execute(object : ApiCallback<CommandsResponse> {
            override fun onSuccess(value: CommandsResponse) {
                loaded()
                view?.showCommands(value.comandoList)
            }

            override fun onError(error: Throwable) {
                loaded()
                // The task's IndexOutOfBoundsException is taken to mean no commands; any other
                // error offers retry instead.
                if (error is IndexOutOfBoundsException) view?.showCommands(null) else view?.showRetry(true)
            }
        })
    }

    private fun loaded() {
        view?.setRefreshing(false)
        view?.showProgress(false)
    }

    fun sendCommand(command: Command) {
        view?.showProgress(true)
        sendCommandTask.send(command, object : ApiCallback<SentCommand> {
            override fun onSuccess(value: SentCommand) {
                view?.showProgress(false)
                view?.showToastSuccess()
            }

            override fun onError(error: Throwable) {
                view?.showProgress(false)
                view?.showSendError()
            }
        })
    }
}
