/*
 * Shows the commands sent for one account. It loads them through a CommandService and shows a
 * progress view, the list or a retry view, depending on the outcome. onCreate reads the account id
 * and card flag from the arguments and builds the adapter and the CommandRepository. onCreateView
 * binds the views and listeners, and onViewCreated starts the first load and, when the flag is
 * set, restyles the content card. Each load passes a callback: on success it fills the adapter,
 * and on error it swaps the list for the retry view. The adapter turns each SentCommand into a row
 * and hides the date header on rows that share a day with the row above.
 */
package app.commands.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.account3.AccountFragment
import app.remotecommands.ui.CommandListener
import com.renvatro.android.Security24.R
import com.renvatro.android.smartpanicsNG.domain.model.commands.SentCommand
import executors.ExecutorProvider
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import commandhistory.CommandRepository
import rd.CommandService
import ui.ApiCallback
import schedulers.IoScheduler
import ui.ViewUtils

class SentCommandsFragment : Fragment() {

    /**
     * Set once in onCreate. Every load goes through it, and onDestroy calls its dispose.
     */
    private lateinit var presenter: CommandService
    /**
     * Only assigned by setUiListener. Because the property is lateinit, a close click before that
     * call throws UninitializedPropertyAccessException.
     */
    private lateinit var uiListener: CommandListener

    private lateinit var contentCard: CardView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressLayout: RelativeLayout
    private lateinit var retryLayout: RelativeLayout
    private lateinit var retryButton: AppCompatButton
    private lateinit var titleView: TextView
    private lateinit var closeButton: ImageView

    /**
     * Comes from the "showCard" argument. When true, onViewCreated gives the content card margins,
     * a corner radius, padding and a background colour.
     */
    private var showCard: Boolean = false

    /**
     * Null when the fragment had no context in onCreate. getAdapter can return that null, and the
     * success callback checks for it before use.
     */
    private var adapter: CommandsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        val accountId = arguments?.getString(AccountFragment.KEY_ACCOUNT_ID)

        // Bundle.getBoolean returns false for a missing key, so showCard stays false unless the
        // caller set it.
        if (arguments?.getBoolean("showCard") != null) {
            showCard = arguments?.getBoolean("showCard")?: false
        }

        // The adapter is built before any view exists, so onCreateView can attach it and each
        // later load only needs setCommands.
        context?.let { adapter = CommandsAdapter(it) }

        // Scoped to the account id from the arguments; a missing id is passed on as null.
        presenter = CommandRepository(
            IoScheduler.get(),
                ExecutorProvider.get(),
                accountId
            )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_comandos, container, false)
        contentCard = root.findViewById(R.id.contentCommand)
        recyclerView = root.findViewById(R.id.list_comandos)
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh)
        progressLayout = root.findViewById(R.id.view_loading)
        retryLayout = root.findViewById(R.id.view_retry)
        retryButton = root.findViewById(R.id.btn_retry)
        titleView = root.findViewById(R.id.tvTitle)
        titleView.setText(getString(R.string.sent_commands))
        val labelAccount: TextView = root.findViewById(R.id.labelAccount)
        // requireArguments throws IllegalStateException if the fragment was created without
        // arguments.
        labelAccount.text = requireArguments().getString(AccountFragment.KEY_ACCOUNT_NAME)
        closeButton = root.findViewById(R.id.btnCerrar)
        closeButton.setOnClickListener { onCloseClick(it) }

        // The listeners use swipeRefreshLayout and retryButton, so this call must come after the
        // findViewById calls above.
        setupListeners()
        recyclerView.adapter = adapter

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The first load uses the centred progress view rather than the swipe spinner.
        loadCommands(false)

        if (showCard) {
            // The cast requires the card's parent to be a FrameLayout; any other parent type
            // throws ClassCastException here.
            val params = contentCard.layoutParams as FrameLayout.LayoutParams
            params.setMargins(
                resources.getDimensionPixelSize(R.dimen.margin_horizontal_app),
                0,
                resources.getDimensionPixelSize(R.dimen.margin_horizontal_app),
                0
            )
            contentCard.layoutParams = params
            contentCard.radius = resources.getDimension(R.dimen.radius_button)
            contentCard.setContentPadding(
                resources.getDimensionPixelSize(R.dimen.margin_small),
                resources.getDimensionPixelSize(R.dimen.margin_small),
                resources.getDimensionPixelSize(R.dimen.margin_small),
                resources.getDimensionPixelSize(R.dimen.margin_small)
            )
            contentCard.setCardBackgroundColor(resources.getColor(R.color.card_view_transparente))
        }
    }

    private fun onCloseClick(view: View) {
       uiListener.onClose()
    }

    /**
     * refresh is true only for swipe-to-refresh, where the swipe spinner is already spinning. So
     * the progress view is shown only for the first load and for retries. The retry view is hidden
     * up front so a repeated attempt starts from a clean state.
     */
    fun loadCommands(refresh: Boolean) {
        if (!refresh) {
            setProgressVisible(true)
        }
        setRetryVisible(false)

        presenter.getSentCommands(object : ApiCallback<List<SentCommand>> {
            override fun onSuccess(comandoEnviados: List<SentCommand>) {
                if (adapter != null) {
                    adapter!!.setCommands(comandoEnviados)
                }
                // Success on either path shows the list, then clears only the indicator this load
                // turned on.
                setSwipeVisible(true)

                if (refresh) {
                    swipeRefreshLayout.isRefreshing = false
                } else {
                    setProgressVisible(false)
                }
            }

            // The failed load may have come from either path, so both indicators are cleared, and
            // the list is replaced by the retry view.
            override fun onError(e: Throwable) {
                swipeRefreshLayout.isRefreshing = false
                setProgressVisible(false)
                setSwipeVisible(false)
                setRetryVisible(true)
            }

            // All view state is settled in onSuccess or onError, so completion needs no work.
            override fun onComplete() {}
        })
    }

    private fun onRefresh() {
        loadCommands(true)
    }

    private fun onRetryClick(view: View) {
        loadCommands(false)
    }

    fun setupListeners() {
        swipeRefreshLayout.setOnRefreshListener { onRefresh() }
        retryButton.setOnClickListener{ view -> onRetryClick(view) }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.dispose()
    }

    fun setSwipeVisible(visible: Boolean) {
        if (visible) {
            ViewUtils.show(swipeRefreshLayout)
        } else {
            ViewUtils.hide(swipeRefreshLayout)
        }
    }

    fun setProgressVisible(visible: Boolean) {
        if (visible) {
            ViewUtils.show(progressLayout)
        } else {
            ViewUtils.hide(progressLayout)
        }
    }

    fun setRetryVisible(visible: Boolean) {
        if (visible) {
            ViewUtils.show(retryLayout)
        } else {
            ViewUtils.hide(retryLayout)
        }
    }

    /**
     * Returns null if no context was available in onCreate.
     */
    fun getAdapter(): CommandsAdapter? {
        return adapter
    }

    fun setUiListener(uiListener: CommandListener) {
        this.uiListener = uiListener
    }

    companion object {
        private val TAG: String = SentCommandsFragment::class.java.simpleName

        /**
         * Declared inside the companion object, so it holds no reference to the fragment. The
         * context is used only in init, to resolve the state labels.
         */
        class CommandsAdapter(context: Context) : RecyclerView.Adapter<CommandsAdapter.CommandViewHolder>() {

            private var commands: List<SentCommand> = emptyList()
            private var dateFormat: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
            /**
             * Maps cmdNEstado codes "1" to "6" to labels from string resources; a code outside
             * that set finds no entry.
             */
            private val stateLabels = HashMap<String, String>()

            init {
                var label: String = context.getString(R.string.pending_command)
                stateLabels.put("1", label)
                label = context.getString(R.string.in_process_command)
                stateLabels.put("2",  label)
                label = context.getString(R.string.processed_command)
                stateLabels.put("3", label)
                label = context.getString(R.string.cancelled_command_android)
                stateLabels.put("4", label)
                label = context.getString(R.string.error_command)
                stateLabels.put("5", label)
                label = context.getString(R.string.expired_command)
                stateLabels.put("6", label)
            }

            // Returns false only when both dates are equal; unparsable dates count as different
            private fun isDifferentDate(currentDate: String, previousDate: String): Boolean {
                dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                try {
                    val currentDateObject = dateFormat.parse(currentDate)
                    val previousDateObject = dateFormat.parse(previousDate)
                    val comparison: Int = currentDateObject.compareTo(previousDateObject)
                    if (comparison < 0) {
                        return true
                    } else if (comparison == 0) {
                        return false
                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                return true
            }

            /**
             * Replaces the whole list and redraws every row. The list is kept by reference, not
             * copied.
             */
            fun setCommands(commands: List<SentCommand>) {
                this.commands = commands
                notifyDataSetChanged()
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommandViewHolder {
                val inflater = LayoutInflater.from(parent.context)
                val root = inflater.inflate(R.layout.row_comandos_enviados, parent, false)
                return CommandViewHolder(root)
            }

            override fun onBindViewHolder(holder: CommandViewHolder, position: Int) {
                // The bind below only ever hides the date header and the separator and never makes
                // them visible again. Marking the holder non-recyclable keeps a row from
                // inheriting a hidden state from an earlier bind.
                holder.setIsRecyclable(false)
                val command = commands[position]
                // fechaHora is split on spaces: token 0 is the date shown in the header, and token
                // 1 is the time used for the hour label.
                holder.getDateTimeView().setText(command.fechaHora.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0])
                holder.getCommandView().setText(command.cmdCObservaciones)
                // The context is taken from emailView only to reach string resources; any view of
                // the row would do.
                holder.getStatusView().text = holder.getEmailView().context.getString(R.string.label_state) + " " + stateLabels[command.cmdNEstado].toString()
                holder.getEmailView().text = holder.getEmailView().context.getString(R.string.user_2) + ": " + command.username
                // A fechaHora with no space, and so fewer than two tokens, throws
                // ArrayIndexOutOfBoundsException at index 1.
                holder.getHourView().text = holder.getEmailView().context.getString(R.string.hour) + ": " + command.fechaHora.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                // The first row always keeps its date header. Each later row compares its date
                // with the one of the row above.
                if (position > 0) {
                    if (position > commands.size) {
                        return
                    }
                    // The date header is only shown for the first command of each day
                    if (isDifferentDate(command.fechaHora.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0], commands[position - 1].fechaHora.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0])) {
                        return
                    }
                    // Reached only when this row's date equals the previous row's.
                    holder.getDateTimeView().visibility = View.GONE
                }
                // Reached by the first row and by rows whose header was just hidden. A row that
                // starts a new day returns earlier and keeps the separator visibility from its
                // layout. For example, with dates A, A, B, rows 0 and 1 get an invisible
                // separator, row 1 also loses its header, and row 2 keeps both.
                holder.getSeparatorView().visibility = View.INVISIBLE
            }

            override fun getItemCount(): Int {
                return commands.size
            }

            /**
             * Looks up each child view once, when the row is inflated, so binds reuse the cached
             * references.
             */
            inner class CommandViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
                private val dateTimeView: TextView = itemView.findViewById(R.id.txt_datetime)
                private val commandView: TextView = itemView.findViewById(R.id.txt_cmd)
                private val statusView: TextView = itemView.findViewById(R.id.tvStatus)
                private val emailView: TextView = itemView.findViewById(R.id.email)
                private val hourView: TextView = itemView.findViewById(R.id.tvHour)
                private val separatorView: View = itemView.findViewById(R.id.separator)

                fun getDateTimeView(): TextView {
                    return dateTimeView
                }
                fun getCommandView(): TextView {
                    return commandView
                }
                fun getStatusView(): TextView {
                    return statusView
                }
                fun getEmailView(): TextView {
                    return emailView
                }
                fun getHourView(): TextView {
                    return hourView
                }
                fun getSeparatorView(): View {
                    return separatorView
                }
            }
        }
    }
}
