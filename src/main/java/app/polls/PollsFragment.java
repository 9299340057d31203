/*
 * Lists the user's pending polls fetched through a form request and opens a chosen poll's page in
 * an embedded web view. onCreateView builds the request service and onViewCreated binds the views
 * and listeners. loadPolls is reached from onResume, the retry button, swipe refresh, the close
 * button and the receiver's onReceive, and it toggles the loading, retry and empty-state views.
 * Tapping a row builds the poll URL, fills its placeholders in openUrl and swaps the list for the
 * web card. A URL with both coordinate placeholders loads only after a location fix arrives or
 * after the user declines the location-settings prompt.
 */
package app.polls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ah.LocationTracker;

import app.device.AlarmTypes;
import app.device.Auth;
import app.device.DeviceUtils;
import app.device.NetworkUtils;
import app.device.UrlParams;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.webview.WebViewBase;

import model.LoginResponse;

import logging.AppLogger;

import executors.ExecutorProvider;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import polldata.EnrollmentResponse;
import polldata.PollItem;

import decoration.SpacingDecoration;

import enrollment.FormRequest;

import session.Session;

import ui.ApiCallback;

import schedulers.IoScheduler;

import zg.ConfirmDialog;

public class PollsFragment extends Fragment {

    private static final String TAG = "f";

    private FormRequest pollsService;

    private RecyclerView pollsList;
    private PollsAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    private SwipeRefreshLayout swipeRefresh;

    private TextView pollTitle, pollDate;
    private WebView webView;
    private WebViewBase webViewBase;
    /**
     * Holds the URL last passed through openUrl, with identity values filled but coordinate
     * placeholders possibly still present. The location listener and the settings-dialog result
     * both read it.
     */
    private String currentUrl;
    private CardView noPollsCard, webCard;

    private View loadingLayout, retryLayout;
    private AppCompatButton retryButton;
    private TextView noPollsText;
    private ImageView closeButton;
    private CardView backCard;

    /**
     * Created only when a poll URL needs coordinates. It is stopped when another poll opens, when
     * the web card is closed, or when the fragment is destroyed.
     */
    private LocationTracker locationTracker;

    /**
     * When refreshing is true, the swipe spinner is the progress indicator, so the full loading
     * layout stays hidden and the spinner is the one stopped. The parameter map is rebuilt and set
     * on the shared service before every enqueue.
     */
    private void loadPolls(boolean refreshing) {
        hideRetryLayout();
        if (!refreshing) showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("enr_eprcuser", RenvaTroApplication.getInstance().getImei());
        params.put("enr_estado", "0");
        pollsService.setParams(params);

        pollsService.enqueue(new ApiCallback<EnrollmentResponse>() {
            @Override
            public void onSuccess(EnrollmentResponse response) {
                // A count below 1 shows the empty card. Otherwise the response is saved in the
                // application, and the list is built from what getEnrollment returns after saving,
                // not from the response object directly.
                if (response.getCount() < 1) {
                    noPollsText.setVisibility(View.VISIBLE);
                    noPollsCard.setVisibility(View.VISIBLE);
                    pollsList.setVisibility(View.GONE);
                } else {
                    noPollsText.setVisibility(View.GONE);
                    noPollsCard.setVisibility(View.GONE);
                    RenvaTroApplication.getInstance().saveEnrollment(response);
                    showPollList(RenvaTroApplication.getInstance().getEnrollment());
                }
                // The badge is refreshed after every successful load, whether or not polls were
                // found, but only when the host is HomeActivity.
                if (getActivity() instanceof HomeActivity) HomeActivity.refreshNotifBadge();
            }

            @Override
            public void onError(Throwable error) {
                // Both branches show the empty card and hide the list. Only a first load offers
                // the retry layout; a pull-to-refresh failure just stops the spinner.
                if (!refreshing) {
                    hideLoading();
                    noPollsText.setVisibility(View.VISIBLE);
                    noPollsCard.setVisibility(View.VISIBLE);
                    pollsList.setVisibility(View.GONE);
                    showRetryLayout();
                } else {
                    swipeRefresh.setRefreshing(false);
                    noPollsText.setVisibility(View.VISIBLE);
                    noPollsCard.setVisibility(View.VISIBLE);
                    pollsList.setVisibility(View.GONE);
                }
            }

            @Override
            public void onComplete() {
                // Ends the progress indicator that matches the refreshing flag of this call.
                if (refreshing) {
                    swipeRefresh.setRefreshing(false);
                } else {
                    hideLoading();
                }
            }
        });
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadPolls(false);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, including on return from the system location settings opened by
        // onLocationSettingsResult.
        loadPolls(false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    protected void bindViews(final View view) {
        loadingLayout = view.findViewById(R.id.layout_loading);
        noPollsCard = view.findViewById(R.id.cvNoPolls);
        pollTitle = view.findViewById(R.id.text1);
        pollDate = view.findViewById(R.id.text3);
        webView = view.findViewById(R.id.wbEncuestas);
        webCard = view.findViewById(R.id.cvWebView);
        closeButton = view.findViewById(R.id.btnCerrar);
        backCard = view.findViewById(R.id.btnVolver);
        retryLayout = view.findViewById(R.id.layout_retry);
        retryButton = view.findViewById(R.id.btn_retry);

        pollsList = view.findViewById(R.id.listPolls);
        noPollsText = view.findViewById(R.id.tvNoPolls);
        swipeRefresh = view.findViewById(R.id.swipeContainer);

        pollsList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(requireContext());
        // Converts 8 density-independent units to pixels with truncation. For example, a density
        // of 2.0 gives 16, and 1.33 gives 10.64, which becomes 10.
        final int itemSpacing = (int) (8 * RenvaTroApplication.getAppInstance().getDensity());

        SpacingDecoration spacingDecoration =
                new SpacingDecoration(itemSpacing, 1);
        pollsList.addItemDecoration(spacingDecoration);
        pollsList.setLayoutManager(layoutManager);

        retryLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);

        webViewBase = new WebViewBase(webView, requireActivity(), null, null);

        // With no back-stack entry, popBackStack would have nothing to pop, so the back card is
        // hidden.
        if (getParentFragmentManager().getBackStackEntryCount() == 0) backCard.setVisibility(View.GONE);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPolls(false);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPolls(true);
            }
        });

        backCard.setOnClickListener(this::onBackClick);
        closeButton.setOnClickListener(this::onShowPollsClick);
    }

    public void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    void hideRetryLayout() {
        retryLayout.setVisibility(View.GONE);
    }

    /**
     * Also hides the empty-state views so a stale "no polls" message does not show beside the
     * spinner.
     */
    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        noPollsText.setVisibility(View.GONE);
        noPollsCard.setVisibility(View.GONE);
    }

    void showRetryLayout() {
        retryLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.polls_fragment, container, false);
        // The service must exist before onResume calls loadPolls; it is rebuilt each time the view
        // is recreated.
        pollsService = new FormRequest(IoScheduler.get(), ExecutorProvider.get());

        return root;
    }

    /**
     * Receives fixes from the tracker started in openUrl. For example, a fix at latitude -34.6 and
     * longitude -58.4 puts those two decimal strings in place of the placeholders. currentUrl
     * itself is left unchanged.
     */
    LocationTracker.LocationListener2 locationListener = new LocationTracker.LocationListener2() {
        @Override
        public void onLocationChanged(Location location) {
            new AppLogger().log("TrackingService triggered by time");
            // currentUrl still holds both coordinate placeholders at this point. Every fix fills
            // them and reloads the page until the poll is closed or another one is opened.
            String coded = currentUrl.replace("{latitud}", String.valueOf(location.getLatitude()));
            coded = coded.replace("{longitud}", String.valueOf(location.getLongitude()));
            new AppLogger().log("OPEN URL: " + coded);
            Log.i(TAG, "Opern URL: " + coded);
            webViewBase.loadUrlWithTitle(coded, "");
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the tracker so that no fix reaches a destroyed fragment; the listener field is
        // cleared only when a tracker was created.
        if (locationTracker != null) {
            locationTracker.stop();
            locationListener = null;
        }
    }

    private void onBackClick(View v) {
        getParentFragmentManager().popBackStack();
    }

    /**
     * Closes the web card and returns to the list. The tracker is stopped first so that fixes no
     * longer reload a hidden page. The spinner is set by hand because loadPolls(true) does not
     * show it on its own.
     */
    private void onShowPollsClick(View v) {
        if (locationTracker != null) {
            locationTracker.stop();
        }
        webCard.setVisibility(View.GONE);
        swipeRefresh.setVisibility(View.VISIBLE);

        // Restores the back card only when there is an entry to pop, matching the check in
        // bindViews.
        if (getParentFragmentManager().getBackStackEntryCount() != 0) backCard.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(true);
        loadPolls(true);
    }

    /**
     * Handles the answer from the location confirm dialog. Confirming opens the system location
     * settings without loading the page. Declining loads the page with both placeholders removed,
     * so a query part such as "lat={latitud}" becomes "lat=".
     */
    private void onLocationSettingsResult(Object result) {
        Boolean confirm = (Boolean) result;
        if (confirm) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            String coded = currentUrl.replace("{latitud}", "");
            coded = coded.replace("{longitud}", "");
            webViewBase.loadUrlWithTitle(coded, "");
        }
    }

    /**
     * Fills each placeholder only if it is present. Placeholders that need the login response are
     * skipped when there is no session, and "{tel_idKey}" is skipped when the stored key is empty.
     * Any placeholder left unfilled stays in the URL as literal text.
     */
    private void openUrl(String url) {

        LoginResponse loginResponse = Session.getLoginResponse();
        String urlRequest = url;

        if (urlRequest.contains("{imei}")) {
            urlRequest = urlRequest.replace("{imei}", DeviceUtils.getImei(requireContext()));
        }

        if (urlRequest.contains("{iduenta}") && loginResponse != null) {
            urlRequest = urlRequest.replace("{iduenta}", String.valueOf(loginResponse.getAccount().getId()));
        }

        if (urlRequest.contains("{username}") && loginResponse != null) {
            urlRequest = urlRequest.replace("{username}", loginResponse.getAccount().getUsername());
        }

        if (urlRequest.contains("{token}") && loginResponse != null) {
            urlRequest = urlRequest.replace("{token}", loginResponse.getAccount().getToken());
        }

        if (urlRequest.contains("{tel_idKey}") && !Session.getTelIdKey().isEmpty()) {
            urlRequest = urlRequest.replace("{tel_idKey}", Session.getTelIdKey());
        }

        // The tracker of a poll opened before stops, so its fixes no longer reload the page.
        if (locationTracker != null) {
            locationTracker.stop();
        }
        // Coordinate placeholders are filled once a location fix arrives
        boolean shouldOpen = true;
        // Both coordinate placeholders must be present. With only one, the URL loads right away
        // with that placeholder unfilled.
        if (urlRequest.contains("{latitud}") && urlRequest.contains("{longitud}")) {
            shouldOpen = false;
            locationTracker = new LocationTracker(requireContext(), locationListener, AlarmTypes.LOCATION_TRACKING_TYPE, false);
            // If tracking is not possible, no tracker is started; the dialog's answer decides the
            // outcome in onLocationSettingsResult.
            if (locationTracker.canTrack()) {
                Toast.makeText(requireContext(), R.string.getting_location_android, Toast.LENGTH_LONG).show();
                locationTracker.start();
            } else {
                new ConfirmDialog(requireContext(), null,
                        getString(R.string.message_gps), true,
                        getString(R.string.configuration_gps_android),
                        this::onLocationSettingsResult)
                        .show();
            }
        }
        // Stored with identity values already filled, so later fills only need to replace the
        // coordinates.
        currentUrl = urlRequest;

        if (shouldOpen) {
            new AppLogger().log("OPEN URL: " + urlRequest);
            webViewBase.loadUrlWithTitle(urlRequest, "");
        }

    }

    /**
     * A new adapter is built on each successful load. The click listener reads items from the same
     * response list that the adapter displays.
     */
    private void showPollList(EnrollmentResponse response) {
        adapter = new PollsAdapter(response.getItems());
        adapter.setListener(new PollItemListener() {
            @Override
            public void onItemClick(int position, View view) {
                PollItem pollItem = response.getItems().get(position);

                pollTitle.setText(pollItem.getTitle());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                pollDate.setText(simpleDateFormat.format(pollItem.getDate()));

                // Joins the base URL with the poll id, the application IMEI and Auth.token. For
                // example, poll id 7 gives a path starting "/handler/EncuestaHTML?Id=7&imei=".
                currentUrl = NetworkUtils.getBaseUrl() + String.format("/handler/EncuestaHTML?Id=%s&imei=%s&oauth_token=%s",
                        pollItem.getId(), RenvaTroApplication.getInstance().getImei(),
                        Auth.token);
                Log.d(TAG, "url: " + currentUrl);
                // The format string always contains "?", so buildQuery always receives false
                // here.
                openUrl(currentUrl + UrlParams.buildQuery(!currentUrl.contains("?")));

                // Hides the list and back card while the poll page shows; the close button
                // reverses this.
                swipeRefresh.setVisibility(View.GONE);
                backCard.setVisibility(View.GONE);
                webCard.setVisibility(View.VISIBLE);
            }
        });
        pollsList.setAdapter(adapter);
        pollsList.setVisibility(View.VISIBLE);
    }

}
