/*
 * Shows the remote commands available for one account as a list, asks for confirmation and sends
 * the chosen command through RemoteCommandsPresenter. The fragment builds the presenter and
 * adapter in onCreate, wires the views in onCreateView, attaches itself as the presenter's
 * CommandsView in onViewCreated and stops the presenter in onDestroyView. Between those points the
 * presenter drives the screen through the overridden show and setRefreshing methods. A tap on a
 * row travels through adapterListener to a confirmation dialog and then to presenter.sendCommand.
 * The nested CommandsAdapter downloads each command's icon into local storage, rebinds rows when a
 * download reports back, and shows only icons already on disk.
 */
package com.renvatro.android.smartpanicsNG.features.remotecommands.enviarcomandos

import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.account3.AccountFragment
import app.device.Auth
import app.device.Callbacks
import app.device.ImageDownloadTask
import ui.ApiCallback
import com.renvatro.android.Security24.R
import com.renvatro.android.smartpanicsNG.domain.DownloadParams
import com.renvatro.android.smartpanicsNG.domain.model.commands.Command
import com.renvatro.android.smartpanicsNG.domain.model.commands.SentCommand
import zg.ConfirmDialog
import executors.ExecutorProvider
import extensions.hide
import extensions.show
import org.json.JSONObject
import schedulers.IoScheduler
import commandhistory.CommandRepository
import app.remotecommands.ui.CommandListener
import session.Session
import tasks.LoadCommandsByIdTask
import tasks.LoadCommandsTask
import java.io.File
import java.io.IOException
import java.util.concurrent.RejectedExecutionException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EnviarComandosRemotosFragment: Fragment(), CommandsView {

    companion object {
        private val TAG = EnviarComandosRemotosFragment::class.java.simpleName
        /**
         * Kept in the companion so every instance and the nested adapter share it, since the
         * adapter holds no reference to the fragment; each onCreate overwrites it.
         */
        private var imageBaseUrl = ""

        /**
         * Usar este metodo para mostrar el fragmento de comandos
         */
        fun newInstance(
            id: String, nombre: String, showHistory: Boolean = false, commands: String = ""
        ): EnviarComandosRemotosFragment {
            // The command string is added only when it is non-empty, and onViewCreated restyles
            // the command card purely on whether that key is present.
            val args = Bundle().apply {
                putString("ID_CUENTA", id)
                putString("NOMBRE_CUENTA", nombre)
                putBoolean("SHOW_HISTORY_BTN", showHistory)
                if (commands.isNotEmpty()) {
                    putString(AccountFragment.KEY_COMMAND, commands)
                }
            }
            return EnviarComandosRemotosFragment().apply { arguments = args }
        }

    }

    private lateinit var rvCommandsList: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var layProgress: RelativeLayout
    private lateinit var layRetry: RelativeLayout
    private lateinit var btnRetry: AppCompatButton
    private lateinit var bntHistory: ImageView
    private lateinit var btnClose: ImageView
    private lateinit var uiListener: CommandListener
    /**
     * Nullable, so a history tap does nothing until setHistoryListener is called; uiListener, by
     * contrast, is lateinit and throws if read before setUiListener.
     */
    private var historyListener: UiListenerSecond? = null
    private lateinit var llContent: LinearLayout
    private lateinit var llComandoEnviado: LinearLayout
    private lateinit var cvComandosVacio: CardView

    private var presenter: RemoteCommandsPresenter? = null
    private var adapter: CommandsAdapter? = null
    private var showHistoryButton = false
    private lateinit var idCuenta:String


    fun setHistoryListener(listener: UiListenerSecond) {
        this.historyListener = listener
    }

    fun setUiListener(uiListener: CommandListener) {
        this.uiListener = uiListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        // Falls back to an empty string when the key is absent, but the same id is also converted
        // with toInt for LoadCommandsByIdTask, so it must parse as an integer.
        idCuenta = requireArguments().getString(AccountFragment.KEY_ACCOUNT_ID)?:""
        showHistoryButton = requireArguments().getBoolean("SHOW_HISTORY_BTN", false)

        val loadCommandsTask = LoadCommandsTask(IoScheduler.get(), ExecutorProvider.get(), idCuenta)
        val loadCommandsByIdTask = LoadCommandsByIdTask(IoScheduler.get(), ExecutorProvider.get(), idCuenta.toInt())
        presenter = RemoteCommandsPresenter(
            loadCommandsTask,
            loadCommandsByIdTask
        )
        adapter = CommandsAdapter(adapterListener)

        val imageBase = Session.getImageBaseURL()
        // Keeps only the text before the first "/" of the session's image base and appends
        // "/Comandos/"; for example "srv/img/x" becomes "srv/Comandos/". The base must contain at
        // least one "/" for substring to succeed.
        val url = imageBase.substring(0, imageBase.indexOf("/"))
        imageBaseUrl = "$url/Comandos/"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_comandos, container, false)
        rvCommandsList = view.findViewById(R.id.list_comandos)
        swipe = view.findViewById(R.id.swipe_refresh)
        layProgress = view.findViewById(R.id.view_loading)
        layRetry = view.findViewById(R.id.view_retry)
        btnRetry = view.findViewById(R.id.btn_retry)

        val tvCuentaLabel = view.findViewById<TextView>(R.id.labelAccount)
        tvCuentaLabel.text = requireArguments().getString(AccountFragment.KEY_ACCOUNT_NAME)

        btnClose = view.findViewById<ImageView>(R.id.btnCerrar).apply {
            setOnClickListener { v -> onCloseClicked(v) }
        }

        bntHistory = view.findViewById(R.id.btnHistorialComandosEnviados)
        bntHistory.setOnClickListener { v -> onHistoryClicked(v) }
        // When the history button is requested, its visibility is settled later by
        // loadSentCommands; otherwise it is hidden at once.
        if(showHistoryButton){
            loadSentCommands()
        } else {
            bntHistory.hide()
        }


        setupListeners()

        rvCommandsList.adapter = adapter

        return view
    }

    // Muestra el boton de historial solo si hay comandos enviados
    private fun loadSentCommands() {
        val repository = CommandRepository(IoScheduler.get(), ExecutorProvider.get(), idCuenta)
        // The button stays visible only when the repository returns at least one sent command, and
        // it is hidden on an empty list or on any error; onComplete does nothing.
        repository.execute(object : ApiCallback<List<SentCommand>> {
            override fun onComplete() {

            }

            override fun onError(e: Throwable) {
                bntHistory.hide()
            }

            override fun onSuccess(comandosEnviados: List<SentCommand>) {
                if (comandosEnviados.isEmpty()) {
                    bntHistory.hide()
                } else {
                    bntHistory.show()
                }
            }

        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is attached before start so that anything the presenter reports already has a
        // target.
        presenter?.attachView(this)
        presenter?.start()
        llContent = view.findViewById(R.id.llContent)
        llComandoEnviado = view.findViewById(R.id.llComandoEnviado)
        cvComandosVacio = view.findViewById(R.id.cvComandosVacio)
        // When the fragment was opened with a command argument, the command card gets horizontal
        // app margins, rounded corners, small padding and a transparent background.
        if(requireArguments().containsKey(AccountFragment.KEY_COMMAND)) {
            with(view.findViewById<CardView>(R.id.contentCommand)) {
                val params = layoutParams as FrameLayout.LayoutParams
                params.setMargins(
                    this@EnviarComandosRemotosFragment.resources.getDimensionPixelSize(R.dimen.margin_horizontal_app),
                    0,
                    this@EnviarComandosRemotosFragment.resources.getDimensionPixelSize(R.dimen.margin_horizontal_app),
                    0
                )
                layoutParams = params
                radius = this@EnviarComandosRemotosFragment.resources.getDimension(R.dimen.radius_button)
                setContentPadding(
                    this@EnviarComandosRemotosFragment.resources.getDimensionPixelSize(R.dimen.margin_small),
                    this@EnviarComandosRemotosFragment.resources.getDimensionPixelSize(R.dimen.margin_small),
                    this@EnviarComandosRemotosFragment.resources.getDimensionPixelSize(R.dimen.margin_small),
                    this@EnviarComandosRemotosFragment.resources.getDimensionPixelSize(R.dimen.margin_small)
                )
                setCardBackgroundColor(
                    this@EnviarComandosRemotosFragment.resources.getColor(R.color.card_view_transparente)
                )
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the work started in onViewCreated; this relies on the presenter that onCreate
        // always assigns.
        presenter!!.stop()
    }

    private fun onCloseClicked(view: View) {
        // Closing normally goes through uiListener; the fragment pops itself off the back stack
        // only when onClose throws RejectedExecutionException.
        try{
            uiListener.onClose()
        } catch (ex: RejectedExecutionException){
            parentFragmentManager.popBackStack()
        }
    }

    private fun onHistoryClicked(view: View) {
        historyListener?.onHistoryRequested()
    }

    private fun setupListeners() {
        with(swipe) {
            setOnRefreshListener { onRefresh() }
        }
        with(btnRetry) {
            setOnClickListener { v -> onRetryClicked(v) }
        }
    }

    override fun setRefreshing(isRefreshing: Boolean) {
        swipe.isRefreshing = isRefreshing
    }

    /**
     * This is a property initializer, so it already exists when onCreate passes it to the
     * CommandsAdapter constructor.
     */
    private val adapterListener = object : CommandsAdapter.OnCommandClickListener {
        override fun onCommandClick(clickedComando: Command) {
            onCommandSelected(clickedComando)
        }
    }

    private fun onRefresh() {
        // Pull-to-refresh passes true and the retry button passes false, so the two paths are
        // distinguishable to the presenter.
        presenter!!.loadCommands(true)
    }

    private fun onRetryClicked(view: View?) {
        presenter!!.loadCommands(false)
    }

    override fun showProgress(show: Boolean) {
        layProgress.setVisibility(if (show) View.VISIBLE else View.GONE)
    }

    override fun showCommands(commands: List<Command>?) {
        // A null list and an empty list both lead to the empty state.
        if (commands != null && commands.isNotEmpty()) {
            showCommandList(commands)
        } else {
            showEmptyState()
        }
    }

    override fun showToastSuccess() {
        // Any exception from onCommandSent, including the one thrown when uiListener was never
        // set, switches to the inline "command sent" panel and closes the screen after 2000 ms.
        try {
            uiListener.onCommandSent()
        } catch (ex: Exception) {
            llContent.hide()
            llComandoEnviado.show()
            // Cierra la pantalla tras mostrar el aviso de comando enviado
            lifecycleScope.launch {
                delay(2000L)
                parentFragmentManager.popBackStack()
            }

        }

    }

    override fun showSendError() {
        // This is an information-only dialog (the false argument) with no positive button text,
        // and its result is discarded.
        ConfirmDialog(requireContext(), null, getString(R.string.send_error_command),
                false, null) { o -> ignoreResult(o) }.show()
    }

    override fun showRetry(show: Boolean) {
        layRetry.setVisibility(if (show) View.VISIBLE else View.GONE)
    }

    fun onCommandSelected(clickedComando: Command) {
        // The command name is substituted into the confirmation text, and the dialog's result is
        // handed to onConfirmSend.
        ConfirmDialog(requireContext(), null, getString(R.string.alert_send_command_android,
                clickedComando.name), true, getString(R.string.send)) { o ->
            onConfirmSend(clickedComando, o)
        }.show()
    }

    private fun onConfirmSend(clickedComando: Command, result: Any) {
        // The dialog result is cast to Boolean, and the command is sent only when it is true.
        if (result as Boolean) {
            presenter!!.sendCommand(clickedComando)
        }
    }

    private fun ignoreResult(result: Any?) {}

    /**
     * The recycler view is shown again after an earlier empty state hid it.
     */
    private fun showCommandList(commands: List<Command>) {
        swipe.show()
        rvCommandsList.show()
        adapter?.setCommands(commands)
    }

    private fun showEmptyState() {
        swipe.hide()
        rvCommandsList.hide()
        cvComandosVacio.show()
    }

    class CommandsAdapter(private val listener: OnCommandClickListener) :
        RecyclerView.Adapter<CommandsAdapter.CommandViewHolder>() {

        /**
         * Nullable but starts empty; getItemCount treats null as zero rows.
         */
        private var commands: List<Command>? = emptyList()
        /**
         * Handed to each ImageDownloadTask; when invoked it rebinds every row, so icons that
         * finished downloading are picked up by onBindViewHolder.
         */
        private val imagesCallback = Callbacks {
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommandViewHolder {
            return CommandViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.row_comandos_enviar,
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: CommandViewHolder, position: Int) {
            val item: Command = commands!!.get(position)

            val config = item.getConfig()

            // Empty unless the icon name resolves inside the commands folder and the file already
            // exists there.
            val icon = obtenerImagenComando(config)

            holder.titleView.text = item.name

            // The listener is reassigned on every bind so that a recycled row reports its current
            // command.
            holder.itemView.setOnClickListener { view -> onItemClick(item, view) }

            // If the icon is empty, the row's image is cleared, so a recycled row does not keep
            // the previous command's icon.
            if (icon.length > 0) {
                // BitmapFactory.decodeFile returns null for a file it cannot decode, which also
                // leaves the row without an image.
                val imageDecode = BitmapFactory.
                decodeFile(Auth.storageDir() + "/Gallery/SmartPanics/Comandos/" + icon)
                holder.iconView.setImageBitmap(imageDecode)
            } else {
                holder.iconView.setImageDrawable(null)
            }
        }

        private fun onItemClick(
            item: Command,
            view: View?
        ) {
            listener.onCommandClick(item)
        }

        override fun getItemCount(): Int {
            return commands?.size ?: 0
        }

        // Descarga en segundo plano el icono de cada comando
        fun setCommands(commands: List<Command>?) {
            // The list must be non-null here because of the !!; showCommandList always passes one.
            this.commands = commands
            for (comando in commands!!) {
                val config = comando.config
                val icon = obtenerNombreImagen(config)
                downloadIcon(icon)
            }
        }

        private fun downloadIcon(icon: String?) {
            // Skips null names, names of one character or fewer, and names that resolve outside
            // the commands folder, so only acceptable names trigger a download into that folder.
            if (icon != null && icon.length > 1 && iconoDentroDeCarpeta(icon)) {
                val downloadParams = DownloadParams(
                    "",
                    Auth.storageDir() + "/Gallery/SmartPanics/Comandos/" + icon,
                    imageBaseUrl + icon, 1
                )
                try {
                    // Downloads run on the shared thread pool in parallel; if the pool rejects a
                    // task, that icon is skipped and only the stack trace is printed.
                    ImageDownloadTask(
                        imagesCallback,
                        false
                    ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadParams)
                } catch (e: RejectedExecutionException) {
                    e.printStackTrace()
                }
            }
        }

        private fun obtenerNombreImagen(config: String): String {
            return try {
                // Reads the "icon" field of the command's JSON config; malformed JSON or a missing
                // field yields an empty string.
                JSONObject(config).getString("icon")
            } catch (ex: Exception) {
                Log.d(TAG, "No se pudo obtener las imagenes de Comandos.")
                ""

            }
        }

        private fun obtenerImagenComando(config: String): String {
            val icon = obtenerNombreImagen(config)
            val nameFile = File(
                Auth.storageDir()
                        + "/Gallery/SmartPanics/Comandos/"
                        + icon
            )
            // Both checks must pass, so a valid name whose download has not finished yet still
            // yields "" and the row is drawn without an image.
            return if (iconoDentroDeCarpeta(icon) && nameFile.exists()) icon else ""
        }

        private fun iconoDentroDeCarpeta(icon: String): Boolean {
            return try {
                // Both paths are canonicalized before comparing, so "a.png" passes, "../a.png"
                // resolves outside the folder and fails, and "" resolves to the folder itself,
                // which lacks the trailing separator and fails too.
                val base = File(Auth.storageDir() + "/Gallery/SmartPanics/Comandos/").canonicalFile
                val target = File(base, icon).canonicalFile
                target.path.startsWith(base.path + File.separator)
            } catch (e: IOException) {
                false
            }
        }

        /**
         * Implemented by the fragment's adapterListener to carry a row tap up to the confirmation
         * dialog.
         */
        interface OnCommandClickListener {
            fun onCommandClick(command: Command)
        }

        /**
         * Looks up the title and icon views once per inflated row so onBindViewHolder can reuse
         * them.
         */
        inner class CommandViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.txt_cmd)
            val iconView: ImageView = itemView.findViewById(R.id.img_cmd)

        }
    }



}
