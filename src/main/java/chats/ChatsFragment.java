/*
 * Lists chats fetched from the server's getSmartpanicChats endpoint in a RecyclerView and fetches
 * them again on each resume. setupViews binds the views from the binding and installs an adapter
 * over the current list. loadChats sends a RestRequest with the session token and, on success,
 * replaces the list, toggles the empty-state card and installs a new adapter. While the host is
 * HomeActivity or ChatActivity, ChatService is started on create and stopped by a broadcast on
 * destroy.
 */
package chats;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.databinding.ChatsFragmentBinding;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.model.chat.ChatItem;
import com.renvatro.android.smartpanicsNG.domain.model.chat.ChatListResponse;
import com.renvatro.android.smartpanicsNG.features.chat.ChatActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.service.impl.ChatService;

import rest.RestRequest;
import rest.ResponseCallback;

import json.JsonParser;

import logging.AppLogger;

import ui.ViewUtils;

import java.util.ArrayList;
import java.util.Objects;

public final class ChatsFragment extends Fragment {

    private ChatsFragmentBinding binding;

    private RecyclerView recyclerView;
    private final String tag = ChatsFragment.class.getSimpleName();
    private CardView btnBack;
    private CardView cvNoChats;
    /**
     * Starts empty, so the adapter from setupViews has a list before the first response arrives.
     */
    private ArrayList<ChatItem> chats = new ArrayList<ChatItem>();

    private final void onBackClicked(View v) {
        // Pops the parent manager's back stack.
        getParentFragmentManager().popBackStack();
    }

    private void loadChats() {
        String listUrl;
        String port = RenvaTroApplication.getServer().getPort().toString();
        String spid = RenvaTroApplication.getSettings().getSpid();
        // With host "h", port 8080 and spid "7", this gives
        // "h:8080/rest/search/getSmartpanicChats?spid=7".
        listUrl = RenvaTroApplication.getServer().getHost() + ":" + port + "/rest/search/getSmartpanicChats?spid=" + spid;

        RestRequest request = new RestRequest(listUrl, (RenvaTroApplication.getUserSession().getSessionToken()), new ResponseCallback() {
            @Override
            public void onResponse(boolean result, String response) {
                Log.d(ChatsFragment.this.tag, "result is: " + result + "\nresponse is: " + response);
                // A false result leaves the list, the adapter and the empty-state card as they
                // were.
                if (result) {
                    try {
                        JsonParser parser = new JsonParser();
                        ChatListResponse chatList = parser.fromJson(response, ChatListResponse.class);
                        // A null rows value throws here, before the assignment, so the old list
                        // stays; it lands in the catch below.
                        ChatsFragment.this.chats = Objects.requireNonNull(chatList.getRows());
                        if (ChatsFragment.this.chats.size() == 0) ViewUtils.show(ChatsFragment.this.cvNoChats);
                        else ViewUtils.hide(ChatsFragment.this.cvNoChats);

                        RecyclerView recyclerView = ChatsFragment.this.recyclerView;
                        Context context = ChatsFragment.this.getContext();
                        ChatsAdapter adapter = null;
                        // When the fragment has no context, the adapter stays null and setAdapter
                        // clears the list on screen.
                        if (context != null) {
                            adapter = new ChatsAdapter(ChatsFragment.this.chats, context, ChatsFragment.this.getParentFragmentManager());
                        }
                        recyclerView.setAdapter(adapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } );
        AppLogger logger = new AppLogger();
        logger.log(tag+" - Accounts URL: " + listUrl);
       request.execute();
    }


    @Override
    public void onResume() {
        super.onResume();
        loadChats();
    }

    /**
     * Calls onResume directly, which runs super.onResume and loadChats again, and only under the
     * two hosts that run the chat service.
     */
    public final void reloadIfActive() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HomeActivity || activity instanceof ChatActivity) {
            onResume();
        }
    }

    public final void setupViews() {
        btnBack = binding.btnVolver;
        cvNoChats = binding.cvNoChats;
        recyclerView = binding.rvChatsList;

        recyclerView.setAdapter(new ChatsAdapter(this.chats, requireContext(), getParentFragmentManager()));
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        // The back button is hidden when the parent manager has no back-stack entries. Its click
        // listener is still attached below.
        if(getParentFragmentManager().getBackStackEntryCount() == 0) {
            btnBack.setVisibility(View.GONE);
        }

        btnBack.setOnClickListener(view -> {
            onBackClicked(view);
        });
    }

    public final void startChatService() {
        Intent intent = new Intent(requireContext(), ChatService.class);
        // On API 26 and above, the service is started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireActivity().startForegroundService(intent);
        } else {
            requireActivity().startService(intent);
        }
    }

    public final void stopChatService() {
        // Stops the service by broadcasting ChatService.ACTION_STOP rather than calling
        // stopService.
        Intent stopServiceIntent = new Intent(ChatService.ACTION_STOP);
        requireActivity().sendBroadcast(stopServiceIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        // This host check is the same one onDestroy uses before stopping the service.
        if (activity instanceof HomeActivity || activity instanceof ChatActivity) {
           startChatService();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(this.tag, "onCreate");
        ChatsFragmentBinding binding = ChatsFragmentBinding.inflate(getLayoutInflater(), container, false);
        // Stored before setupViews, which reads its views from this field.
        this.binding = binding;

        setupViews();

        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FragmentActivity activity = getActivity();
        if (activity instanceof HomeActivity || activity instanceof ChatActivity) {
            stopChatService();
        }
    }
}
