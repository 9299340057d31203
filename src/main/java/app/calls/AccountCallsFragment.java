/*
 * Shows two lists for one account, outbound calls and recorded audio calls, each fetched as JSON
 * from the server's search REST endpoint and parsed with Gson into an adapter. The requests are
 * chained: onViewCreated, the retry button and pull-to-refresh all call loadOutboundCalls, whose
 * success handler shows the outbound rows and only then calls loadRecordedCalls. The raw JSON of
 * each reply is kept in restResponse and recordedResponse and saved with the instance state. A
 * recreated view can therefore redraw from those strings without the network when both are
 * present. Tapping a recorded call opens AudioPlayerActivity for its file.
 */
package app.calls;

import com.google.gson.Gson;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account3.AccountFragment;
import app.device.UrlParams;
import rest.ResponseCallback;
import rest.RestRequest;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.OutboundCallsResponse;
import com.renvatro.android.smartpanicsNG.domain.awcc.RecordedCall;
import com.renvatro.android.smartpanicsNG.domain.awcc.RecordedCallsResponse;
import com.renvatro.android.smartpanicsNG.features.common.audioplayer.AudioPlayerActivity;

public class AccountCallsFragment extends Fragment {
    private final static String TAG = "e";

    /**
     * Read from the arguments in onViewCreated and spliced unquoted into both request filters, so
     * an id of 42 becomes "value":42 in the JSON. It stays null when there are no arguments.
     */
    String accountId;

    private RecyclerView outboundList;
    private RecyclerView recordedList;
    private SwipeRefreshLayout swipeContainer;
    private RelativeLayout loadingLayout;
    private RelativeLayout retryLayout;
    private AppCompatButton retryButton;

    /**
     * Raw JSON of the last successful replies. An empty string means nothing usable, which
     * onViewCreated treats as a reason to refetch both lists. Each display method resets its own
     * field to empty when parsing throws.
     */
    private String restResponse = "";
    private String recordedResponse = "";

    private void onCloseClicked(View view) {
        getParentFragmentManager().popBackStack();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both cached replies go into the bundle under the same keys onViewCreated reads back, so
        // a recreated view redraws without a new request.
        outState.putString("REST_RESPONSE", restResponse);
		outState.putString("REST_GRABADAS_RESPONSE", recordedResponse);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle params = getArguments();
        if(params != null)
            accountId = params.getString(AccountFragment.KEY_ACCOUNT_ID);
        ((TextView)view.findViewById(R.id.labelAccount)).setText(getArguments().getString(AccountFragment.KEY_ACCOUNT_NAME));
        ((TextView)view.findViewById(R.id.text_title)).setText(getArguments().getString(AccountFragment.KEY_TITLE));
        view.findViewById(R.id.btnCerrar).setOnClickListener((v) -> onCloseClicked(v));

        //Swipe reload.
        swipeContainer = view.findViewById(R.id.swipeContainer);
        retryLayout = view.findViewById(R.id.layoutReintentar);
        retryButton = view.findViewById(R.id.buttonReintentar);
        retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadOutboundCalls();
			}
		});
        outboundList = view.findViewById(R.id.list);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getActivity());
        outboundList.setNestedScrollingEnabled(false);
        outboundList.setLayoutManager(horizontalLayoutManager);

        recordedList = view.findViewById(R.id.listGrabadas);
        LinearLayoutManager recordedLayoutManager = new LinearLayoutManager(getActivity());
        recordedList.setNestedScrollingEnabled(false);
        recordedList.setLayoutManager(recordedLayoutManager);

        loadingLayout = view.findViewById(R.id.loading);
        loadingLayout.setVisibility(View.GONE);

		// Restored before the load decision below. A missing key leaves that field at its empty
		// default, which forces a fetch.
		if(savedInstanceState != null) {
			if (savedInstanceState.containsKey("REST_RESPONSE"))
				restResponse = savedInstanceState.getString("REST_RESPONSE");

			if (savedInstanceState.containsKey("REST_GRABADAS_RESPONSE"))
				recordedResponse = savedInstanceState.getString("REST_GRABADAS_RESPONSE");
		}

       	// Setup refresh listener which triggers new data loading
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOutboundCalls();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.darkGrayRenvaTro,
                R.color.grayRenvaTro,
                R.color.darkGrayRenvaTro,
                R.color.black);

		// If either reply is missing, both are fetched again, because the recorded request only
		// starts after the outbound one succeeds. Otherwise both lists are rebuilt from the cached
		// JSON.
		if(restResponse.equals("") || recordedResponse.equals("")){
			loadOutboundCalls();
		}else{
			displayOutboundCalls(restResponse);
			displayRecordedCalls(recordedResponse);
		}

        ((TextView)view.findViewById(R.id.outbound_calls)).setTextColor(Color.parseColor(getString(R.string.text_color)));
        ((TextView)view.findViewById(R.id.recorded_calls)).setTextColor(Color.parseColor(getString(R.string.text_color)));
    }

    /**
     * Starts the outbound request and, on success, the recorded request. The callbacks run after
     * the network reply, so each one checks attachment before touching views.
     */
    public void loadOutboundCalls() {
        retryLayout.setVisibility(View.GONE);
        // Posted rather than called directly, so the spinner is set after the SwipeRefreshLayout
        // has been laid out when this runs from onViewCreated.
        swipeContainer.post(new Runnable() {
            @Override
            public void run() {
                swipeContainer.setRefreshing(true);
            }
        });
        String puerto = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        // Asks for page 1, first 25 rows, filtered by a URL-encoded JSON array of property/value
        // pairs: the account id on o2.rec_iidcuenta and the fixed value 8 on o.rec_nestado. Host
        // and port come from the shared server config.
        String url = RenvaTroApplication.getServerConfig().getAddress() + ":" + puerto + "/rest/search/p_recepcion?page=1&start=0&limit=25&filter=" +
				Uri.encode("[{\"property\":\"o2.rec_iidcuenta\",\"value\":" + accountId + "},{\"property\":\"o.rec_nestado\",\"value\":8}]");
        url += UrlParams.buildQuery(false);

        String deviceToken = RenvaTroApplication.getAppSettings().getDeviceToken();
        RestRequest rr = new RestRequest(url, deviceToken, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                // Checked first because the reply can arrive after the fragment left its activity,
                // and the Toast below needs that activity as its context.
                if(getActivity() == null)
                    return;// the fragment is no longer attached

                if(loadingLayout != null)
                    loadingLayout.setVisibility(View.GONE);
                if (success) {
                    // The spinner is stopped here and turned on again by loadRecordedCalls, which
                    // keeps it going until the second list is shown.
                    swipeContainer.setRefreshing(false);
                    // Cached before parsing; displayOutboundCalls clears it again if the JSON
                    // cannot be read.
                    restResponse = response;

                    displayOutboundCalls(response);
                    // Only reached on success, so a failed outbound request never fetches
                    // recordings and leaves the recorded list as it was. It still runs when the
                    // outbound JSON failed to parse, since that error is caught inside
                    // displayOutboundCalls.
                    loadRecordedCalls();
                } else {
                    Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                    swipeContainer.setRefreshing(false);
                }

            }
        });
        rr.execute();
    }

    public void loadRecordedCalls() {
        retryLayout.setVisibility(View.GONE);
        swipeContainer.post(new Runnable() {
            @Override
            public void run() {
                swipeContainer.setRefreshing(true);
            }
        });
        String puerto = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        // Same paging as the outbound request, filtered only by the account id on gra_iidcuenta.
        String url = RenvaTroApplication.getServerConfig().getAddress() + ":" + puerto + "/rest/search/p_grabacion_audio?page=1&start=0&limit=25&filter=" +
				Uri.encode("[{\"property\":\"gra_iidcuenta\",\"value\":"+ accountId +"}]");
        url += UrlParams.buildQuery(false);
        String deviceToken = RenvaTroApplication.getAppSettings().getDeviceToken();
        RestRequest rr = new RestRequest(url, deviceToken, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                if(getActivity() == null)
                    return;// the fragment is no longer attached

                if(loadingLayout != null)
                    loadingLayout.setVisibility(View.GONE);
                if (success) {
					// Stored before parsing; displayRecordedCalls empties it again on failure so
					// the next view creation refetches.
					recordedResponse = response;
                    displayRecordedCalls(response);
                } else {
                    Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                    swipeContainer.setRefreshing(false);
                }
            }
        });
        rr.execute();
    }

    /**
     * Parses the recorded-call JSON, installs a fresh adapter that replaces any previous one, and
     * stops the spinner. A parsing exception shows the connection-error toast instead.
     */
    void displayRecordedCalls(String response) {
        try {
            Gson parser = new Gson();
            RecordedCallsResponse response1 = parser.fromJson(response, RecordedCallsResponse.class);

            RecordedCallsAdapter recordedCallsAdapter = new RecordedCallsAdapter(getActivity(), response1.getRows(), new ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Indexes the same rows list that was handed to the adapter, so the clicked
                    // position maps to the row on screen.
                    RecordedCall call = response1.getRows().get(position);

                    Intent intent = new Intent(getContext(), AudioPlayerActivity.class);
                    // The player receives the file URL and the file name as extras.
                    intent.putExtra(AudioPlayerActivity.EXTRA_FILE_URL, call.getArchivoURL());
                    intent.putExtra(AudioPlayerActivity.EXTRA_FILE_NAME, call.getArchivo());
                    startActivity(intent);
                }
            });
            recordedList.setAdapter(recordedCallsAdapter);

            swipeContainer.setRefreshing(false);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Cleared so onViewCreated treats this list as missing and refetches.
            recordedResponse = "";
            Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
            swipeContainer.setRefreshing(false);
        }
    }

    /**
     * Same pattern as displayRecordedCalls for the outbound list, without click handling.
     */
    void displayOutboundCalls(String response) {
        try {
            Gson parser = new Gson();
            OutboundCallsResponse response1 = parser.fromJson(response, OutboundCallsResponse.class);

            OutboundCallsAdapter outboundCallsAdapter = new OutboundCallsAdapter(getActivity(), response1.getRows());
            outboundList.setAdapter(outboundCallsAdapter);

            swipeContainer.setRefreshing(false);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Clearing it makes the next view creation fetch both lists again.
            restResponse = "";
            Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Only inflates the layout. All view lookups and loading happen in onViewCreated, which
        // runs after this returns.
        View view = inflater.inflate(R.layout.account_calls_fragments, container, false);
        return view;
    }
}
