/*
 * Hosts the remote-commands fragment for the current account in flComandos, and swaps it for
 * SentCommandsFragment on a child back stack when history is requested. The callbacks are wired in
 * a child attach listener registered in onCreate, so children re-created during state restore get
 * this fragment as their listener as well. onCommandSent hides the container and shows a notice
 * for two seconds through a main-thread handler. Pending handler posts are removed in
 * onDestroyView.
 */
package ze;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.remotecommands.enviarcomandos.EnviarComandosRemotosFragment;
import com.renvatro.android.smartpanicsNG.features.remotecommands.enviarcomandos.UiListenerSecond;

import app.account3.AccountFragment;
import app.commands.ui.SentCommandsFragment;
import app.remotecommands.ui.CommandListener;

/**
 * "My commands" (Home's menu): the remote commands of the user's own account, with the history of
 * the commands sent. Closing the history returns to the commands; closing the commands leaves the
 * screen as the back key does.
 */
public class CommandsFragment extends Fragment implements CommandListener, UiListenerSecond {

    /**
     * Posts go to the main thread, where the views are touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View container;
    private View sentPanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering before any child attaches covers both new children and children restored by
        // the child fragment manager.
        getChildFragmentManager().addFragmentOnAttachListener((manager, child) -> {
            if (child instanceof EnviarComandosRemotosFragment) {
                ((EnviarComandosRemotosFragment) child).setUiListener(this);
                ((EnviarComandosRemotosFragment) child).setHistoryListener(this);
            } else if (child instanceof SentCommandsFragment) {
                ((SentCommandsFragment) child).setUiListener(this);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_commands, parent, false);
        container = view.findViewById(R.id.flComandos);
        sentPanel = view.findViewById(R.id.llComandoEnviado);
        // After a restore, the child manager brings back its own fragment, and adding another one
        // here would place a duplicate in flComandos.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.flComandos, EnviarComandosRemotosFragment.Companion.newInstance(
                    RenvaTroApplication.getAccount().getAccountId(), accountName(), true, AccountFragment.KEY_COMMAND)).commit();
        }
        return view;
    }

    private static String accountName() {
        // Returns an empty name when no user is in the session.
        return RenvaTroApplication.session().getUser() == null ? "" : RenvaTroApplication.session().getUser().getName();
    }

    @Override
    public void onHistoryRequested() {
        Bundle args = new Bundle();
        args.putString(AccountFragment.KEY_ACCOUNT_ID, RenvaTroApplication.getAccount().getAccountId());
        args.putString(AccountFragment.KEY_ACCOUNT_NAME, accountName());
        args.putBoolean("showCard", true);
        SentCommandsFragment history = new SentCommandsFragment();
        history.setArguments(args);
        // The back-stack entry is what lets onClose return to the commands instead of leaving the
        // screen.
        getChildFragmentManager().beginTransaction().replace(R.id.flComandos, history).addToBackStack(null).commit();
    }

    /** The "command sent" notice shows for 2 s in place of the commands. */
    @Override
    public void onCommandSent() {
        container.setVisibility(View.GONE);
        sentPanel.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> {
            sentPanel.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
        }, 2000L);
    }

    @Override
    public void onClose() {
        // With the history shown, closing pops it; with only the commands shown, closing behaves
        // like the back key.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
        } else {
            requireActivity().onBackPressed();
        }
    }

    @Override
    public void onDestroyView() {
        // Dropping the pending two-second post keeps it from touching the views of a destroyed
        // layout.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
