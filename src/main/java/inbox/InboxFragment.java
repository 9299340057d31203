/*
 * Shows the inbox list, a single-message card and a delete card, and swaps their visibility as the
 * user moves between them. loadMessages fetches the list through one ObservableRequest. The same
 * list is kept in messages and given to the adapter, so row positions and selection flags are read
 * from it. Opening an unread message sends a PUT that marks it read. Deleting sends one DELETE at
 * a time and reloads once all are done.
 */
package inbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.ArrayList;
import java.util.List;

import app.device.NetworkUtils;
import executors.ExecutorProvider;
import ff.ObservableRequest;
import http.DeleteRequest;
import http.HttpPutRequest;
import model.ChatItem;
import network.RequestMode;
import rest.ResponseCallback;
import schedulers.IoScheduler;
import ui.ApiCallback;

/**
 * The inbox: the phone's messages (unread ones in green). Tapping a row opens the message and marks it
 * read on the server; the icons select rows, and the delete card removes the selected messages from
 * the server once the user confirms.
 */
public class InboxFragment extends Fragment implements MessageAdapter.MessageActionListener, ConfirmDeleteDialog.OnDeleteListener {

    /**
     * Created in onViewCreated and disposed in onDestroyView; one instance serves every reload of
     * the list.
     */
    private ObservableRequest request;
    private MessageAdapter adapter;
    /**
     * Empty until the first load succeeds. After that it is the very list the adapter holds,
     * replaced on each reload.
     */
    private List<ChatItem> messages = new ArrayList<>();
    private View loadingView, retryView, listCard, messageCard;
    private CardView deleteCard, noMessagesCard;
    private TextView messageName, messageTitle, messageDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inbox, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.view_loading);
        retryView = view.findViewById(R.id.view_retry);
        listCard = view.findViewById(R.id.cvList);
        messageCard = view.findViewById(R.id.cvMessage);
        deleteCard = view.findViewById(R.id.btnBorrar);
        noMessagesCard = view.findViewById(R.id.cvNoMessages);
        messageName = view.findViewById(R.id.tvMessageName);
        messageTitle = view.findViewById(R.id.tvMessageTitle);
        messageDate = view.findViewById(R.id.tvMessageDate);
        View backCard = view.findViewById(R.id.btnVolver);
        // With nothing on the back stack there is no screen to return to, so the back card is
        // hidden.
        if (getParentFragmentManager().getBackStackEntryCount() == 0) {
            backCard.setVisibility(View.GONE);
        }
        backCard.setOnClickListener(v -> getParentFragmentManager().popBackStack());
        view.findViewById(R.id.btn_retry).setOnClickListener(v -> loadMessages());
        // Closing a message reloads the whole list, which also hides the message card again.
        view.findViewById(R.id.btnCerrarMensaje).setOnClickListener(v -> loadMessages());
        deleteCard.setOnClickListener(v -> ConfirmDeleteDialog.newInstance().show(getChildFragmentManager(), null));

        adapter = new MessageAdapter(requireContext(), deleteCard, this);
        RecyclerView list = view.findViewById(R.id.rvMessages);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
        request = new ObservableRequest(IoScheduler.get(), ExecutorProvider.get());
        loadMessages();
    }

    @Override
    public void onDestroyView() {
        request.dispose();
        super.onDestroyView();
    }

    /**
     * Hides the retry, message and delete cards and shows the spinner before asking. On success
     * the adapter is filled and the empty card appears only when there are no items; on failure
     * the spinner is replaced by the retry card.
     */
    private void loadMessages() {
        retryView.setVisibility(View.GONE);
        messageCard.setVisibility(View.GONE);
        deleteCard.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        request.execute(new ApiCallback<List<ChatItem>>() {
            @Override
            public void onSuccess(List<ChatItem> items) {
                messages = items;
                adapter.setMessages(items);
                loadingView.setVisibility(View.GONE);
                listCard.setVisibility(View.VISIBLE);
                noMessagesCard.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(Throwable error) {
                loadingView.setVisibility(View.GONE);
                retryView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The message's server URL, shared by the read-mark PUT and the DELETE.
     */
    private static String messageUrl(ChatItem message) {
        return NetworkUtils.getBaseUrl()
                + "/rest/smartpanicmensaje/" + message.getId();
    }

    @Override
    public void onItemClick(int position) {
        // position indexes messages, the list last handed to the adapter.
        ChatItem message = messages.get(position);
        messageName.setText(message.getName());
        messageTitle.setText(message.getTitle());
        messageDate.setText(message.getDate());
        listCard.setVisibility(View.GONE);
        deleteCard.setVisibility(View.GONE);
        messageCard.setVisibility(View.VISIBLE);
        // Only unread messages are marked. The reply is not examined, and nothing local is set to
        // read here.
        if (!message.isRead()) {
            new HttpPutRequest(messageUrl(message), "application/json", "{\"read\":true}",
                    RenvaTroApplication.getSession().getToken(), new ResponseCallback() { }).execute();
        }
    }

    @Override
    public void onSelectionChanged() {
        // Shows the delete card when at least one loaded message is selected: one of three
        // selected gives VISIBLE, and none gives GONE.
        boolean any = false;
        for (ChatItem message : messages) {
            any |= message.isSelected();
        }
        deleteCard.setVisibility(any ? View.VISIBLE : View.GONE);
    }

    /** Deletes the selected messages one by one on the server, then reloads the list. */
    @Override
    public void onDelete() {
        // Collected into a new list, so deleteNext can remove entries from it without touching
        // messages.
        List<ChatItem> selected = new ArrayList<>();
        for (ChatItem message : messages) {
            if (message.isSelected()) {
                selected.add(message);
            }
        }
        deleteNext(selected);
    }

    /**
     * Sends the first pending DELETE and recurses from its reply, so deletions run strictly one
     * after another, and a failed reply moves on like a successful one. When nothing is pending
     * the inbox reloads, but only if the fragment still has its view.
     */
    private void deleteNext(List<ChatItem> pending) {
        if (pending.isEmpty()) {
            if (getView() != null) {
                loadMessages();
            }
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        new DeleteRequest(messageUrl(pending.remove(0)), new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String body) {
                deleteNext(pending);
            }
        }, RequestMode.HYBRID).execute();
    }
}
