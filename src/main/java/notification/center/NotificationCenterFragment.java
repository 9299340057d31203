/*
 * Drives a notification center screen with sections for inbox messages, surveys, chats and a
 * here-I-am entry, and checks those sources for pending items. Three static checks query the
 * inbox, the chat list and enrollments. With a null callback each one shows or hides a badge on
 * this screen; with a callback it reports a boolean gated on NotificationCounters state, and
 * checkAvailability chains the three in order. The badges and counters are static so the checks
 * can reach them outside any instance, so bindViews must run before a null-callback check touches
 * a badge. onResume sets section visibility from the counters, refreshes the visible sections and
 * binds click listeners.
 */
package notification.center;

import json.JsonParser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.polls.PollsFragment;

import chats.ChatsFragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.model.chat.ChatListResponse;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.EventosEstoyAquiFragment;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import rest.RestRequest;
import rest.ResponseCallback;

import inbox.InboxFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ui.device.photo.DevicePhotoFragment;

import notificationcounters.NotificationCounters;

import schedulers.IoScheduler;

import ff.ObservableRequest;

import executors.ExecutorProvider;

import model.ChatItem;

import ui.ApiCallback;

import enrollment.FormRequest;

import polldata.EnrollmentResponse;

public class NotificationCenterFragment extends Fragment {

    private View rootView;
    private TextView chatLabel;
    private TextView estoyAquiLabel;
    /**
     * Static so the static request callbacks can update them; bindViews replaces them for each new
     * view.
     */
    private static ImageView messageBadge;
    private static ImageView surveyBadge;
    private static ImageView chatBadge;
    /**
     * Shared by all checks. A check creates it when it is still null, and every onViewCreated
     * replaces it with a fresh instance.
     */
    private static NotificationCounters counters;

    private LinearLayout messageLayout;
    private LinearLayout surveysLayout;
    private LinearLayout chatLayout;
    private LinearLayout estoyAquiLayout;

    /**
     * Last enrollment count seen by fetchEnrollments; it is 0 when the stored enrollments are
     * null.
     */
    private static int enrollmentCount = 0;

    /**
     * Checks sources in order and stops at the first true: unread inbox messages, then the chat
     * list, then enrollments. Each positive result is also gated on its counters state. If a
     * request fails, the callback is never invoked.
     */
    public static void checkAvailability(final HomeActivity.HomeCallback callback) {
        checkUnreadMessages(new HomeActivity.HomeCallback() {
            @Override
            public void onResult(boolean hasUnreadMessages) {
                if (hasUnreadMessages) {
                    callback.onResult(true);
                } else {
                    // The chat lookup starts only after the inbox result is false, and enrollments
                    // only after chats are false. The requests therefore run one after another,
                    // and a true skips the rest.
                    fetchSmartpanicChats(new HomeActivity.HomeCallback() {
                        @Override
                        public void onResult(boolean hasChats) {
                            if (hasChats) {
                                callback.onResult(true);
                            } else {
                                fetchEnrollments(callback);
                            }
                        }
                    });
                }
            }
        });
    }

    private void bindViews() {
        chatLabel = rootView.findViewById(R.id.tvChat);
        estoyAquiLabel = rootView.findViewById(R.id.tvEstoyAqui);
        messageLayout = rootView.findViewById(R.id.llMessage);
        surveysLayout = rootView.findViewById(R.id.llSurveys);
        chatLayout = rootView.findViewById(R.id.llChat);
        estoyAquiLayout = rootView.findViewById(R.id.llEstoyAqui);
        messageBadge = rootView.findViewById(R.id.tvMessageAvailable);
        surveyBadge = rootView.findViewById(R.id.tvSurveyAvailable);
        chatBadge = rootView.findViewById(R.id.tvChatAvailable);

        // The chat label text passes through DevicePhotoFragment.capitalize; onResume formats the
        // here-I-am label with the same helper.
        chatLabel.setText(DevicePhotoFragment.capitalize(getString(R.string.chat)));
    }

    private static void fetchSmartpanicChats(final HomeActivity.HomeCallback callback) {
        String id = RenvaTroApplication.getUserData().getSmartpanicId();
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String urlBase = RenvaTroApplication.getServerConfig().getHost() + ":" + port;
        // Asks for the chats of the current user's smartpanic id with status=1, authorized with
        // the chat session token instead of the account session token.
        String url = urlBase + "/rest/search/getSmartpanicChats?spid=" + id;

        String chatsUrl = url + "&status=1";
        String authorization = RenvaTroApplication.getChatSession().getAuthToken();

        RestRequest request = new RestRequest(chatsUrl, authorization, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                // A failed request does nothing: the badge keeps its state and the callback is not
                // called. A parse exception is printed and also leaves the callback uncalled.
                if (success) {
                    try {
                        JsonParser parser = new JsonParser();
                        ChatListResponse chatList = parser.fromJson(response, ChatListResponse.class);
                        ArrayList<?> items = chatList.getRows();
                        // Any row counts. With a callback the answer is true only when rows exist
                        // and getChatState is non-zero, so two rows with chat state 0 report
                        // false.
                        if (items.size() > 0) {
                            if (callback == null) {
                                chatBadge.setVisibility(View.VISIBLE);
                            } else {
                                // Creating counters here covers a check that runs before any
                                // fragment view has been created.
                                if (counters == null) {
                                    counters = new NotificationCounters();
                                }
                                callback.onResult(counters.getChatState() != 0);
                            }
                        } else {
                            if (callback == null) {
                                chatBadge.setVisibility(View.GONE);
                            } else {
                                callback.onResult(false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        request.execute();
    }

    private static void checkUnreadMessages(final HomeActivity.HomeCallback callback) {
        ObservableRequest observableRequest = new ObservableRequest(IoScheduler.get(), ExecutorProvider.get());
        observableRequest.execute(new ApiCallback<List<ChatItem>>() {
            // Errors hide the message badge even when a callback is given, and they never call the
            // callback. The try drops any exception from that update, such as one from a badge
            // that is not yet bound.
            @Override
            public void onError(Throwable error) {
                try {
                    messageBadge.setVisibility(View.GONE);
                } catch (Exception ignored) {

                }
            }
            @Override
            public void onComplete() {

            }
            @Override
            public void onSuccess(List<ChatItem> messages) {
                // Stops at the first unread item, since one unread item is enough and the rest are
                // not examined. An empty list falls through to the false branch.
                for (int i = 0; i < messages.size(); i++ ) {
                    ChatItem item = messages.get(i);
                    if (!item.isRead()) {
                        if (callback == null) {
                            messageBadge.setVisibility(View.VISIBLE);
                        } else {
                            if (counters == null) {
                                counters = new NotificationCounters();
                            }
                            // Messages count only when getMessagesState is non-zero.
                            callback.onResult(counters.getMessagesState() != 0);
                        }
                        // Disposed once a result is known, on both exits of onSuccess.
                        observableRequest.dispose();
                        return;
                    }
                }

                if (callback == null) {
                    messageBadge.setVisibility(View.GONE);
                } else {
                    callback.onResult(false);
                }

                observableRequest.dispose();
            }
        });
    }

    private static void fetchEnrollments(final HomeActivity.HomeCallback callback) {
        FormRequest request = new FormRequest(IoScheduler.get(), ExecutorProvider.get());

        HashMap<String, String> fields = new HashMap<>();
        // Filters enrollments by the user's prc user and enr_estado 0.
        fields.put("enr_eprcuser", RenvaTroApplication.getUserData().getPrcUser());
        fields.put("enr_estado", "0");
        request.setParams(fields);

        request.execute(new ApiCallback<EnrollmentResponse>() {
            // Errors are ignored: the badge keeps its state and the callback is not called.
            @Override
            public void onError(Throwable error) {
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onSuccess(EnrollmentResponse instance) {
                // Stores the response in user data first and then reads it back, so the count
                // reflects what user data holds; a null there counts as 0.
                RenvaTroApplication.getUserData().setEnrollments(instance);
                if (RenvaTroApplication.getUserData().getEnrollments() != null) {
                    enrollmentCount = RenvaTroApplication.getUserData().getEnrollments().getCount();
                } else {
                    enrollmentCount = 0;
                }
                // One or more enrollments shows the badge. With a callback, surveys pass only when
                // getSurveysState is exactly 1, while chats and messages accept any non-zero
                // state; a surveys state of 2 reports false.
                if (enrollmentCount >= 1) {
                    if (callback == null) {
                        surveyBadge.setVisibility(View.VISIBLE);
                    } else {
                        if (counters == null) {
                            counters = new NotificationCounters();
                        }
                        callback.onResult(counters.getSurveysState() == 1);
                    }
                } else {
                    if (callback == null) {
                        surveyBadge.setVisibility(View.GONE);
                    } else {
                        callback.onResult(false);
                    }
                }
            }
        });
    }

    private void onMessageClick(View v) {
        HomeActivity.showFragmentWithBack(this.getParentFragmentManager(), new InboxFragment());
    }

    private void onSurveysClick(View v) {
        HomeActivity.showFragmentWithBack(this.getParentFragmentManager(), new PollsFragment());
    }

    private void onChatClick(View v) {
        HomeActivity.showFragmentWithBack(this.getParentFragmentManager(), new ChatsFragment());
    }

    private void onEstoyAquiClick(View v) {
        HomeActivity.showFragmentWithBack(this.getParentFragmentManager(), new EventosEstoyAquiFragment());
    }

    private void bindClickListeners() {
        messageLayout.setOnClickListener(this::onMessageClick);
        surveysLayout.setOnClickListener(this::onSurveysClick);
        chatLayout.setOnClickListener(this::onChatClick);
        estoyAquiLayout.setOnClickListener(this::onEstoyAquiClick);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_center, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh counters instance replaces any that a static check created, before onResume
        // reads it.
        counters = new NotificationCounters();
        this.rootView = view;

        bindViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // isShown is true only when the view and all its ancestors are visible and it is attached,
        // so a request starts only for a section actually on screen.
        messageLayout.setVisibility((counters.getMessagesState() == 0) ? View.GONE : View.VISIBLE);
        if (messageLayout.isShown()) {
            checkUnreadMessages(null);
        }
        // Surveys need the state value 1, not just non-zero. This branch fetches enrollments but
        // leaves surveysLayout visibility as it is; only other states hide it.
        if (counters.getSurveysState() == 1) {
            fetchEnrollments(null);
        } else {
            surveysLayout.setVisibility(View.GONE);
        }
        chatLayout.setVisibility((counters.getChatState() == 0) ? View.GONE : View.VISIBLE);
        if (chatLayout.isShown()) {
            fetchSmartpanicChats(null);
        }
        // When all three sections are shown, the here-I-am entry switches to the alternate D
        // layout and label. This must happen before the text, visibility and listeners below are
        // applied, so they target the chosen views.
        if (messageLayout.isShown() && surveysLayout.isShown() && chatLayout.isShown()) {
            estoyAquiLayout = rootView.findViewById(R.id.llEstoyAquiD);
            estoyAquiLabel = rootView.findViewById(R.id.tvEstoyAquiD);
        }
        // An empty counters label falls back to the here_i_am string, and either one is
        // capitalized.
        estoyAquiLabel.setText(DevicePhotoFragment.capitalize((counters.getHereIAmLabel().isEmpty()) ? getString(R.string.here_i_am) : counters.getHereIAmLabel()));
        estoyAquiLayout.setVisibility((counters.getHereIAmState() == 0) ? View.GONE : View.VISIBLE);

        // Listeners are bound on every resume, after the possible swap above, so the here-I-am
        // click follows whichever layout is in use.
        bindClickListeners();
    }
}
