/*
 * Shows the users (Device rows) linked to one account in a pull-to-refresh list and opens a detail
 * screen for a tapped row. onViewCreated wires the views and either calls loadUsers or reuses a
 * response already held in responseJson. loadUsers builds a search URL filtered by accountId and
 * sends it; its callback stores the raw text and hands it to parseUsers, which builds
 * usersResponse and a fresh AccountPhoneAdapter. The parsed rows are also written into saved
 * instance state and parsed again on restore.
 */
package app.accountusers;

import json.JsonParser;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.RowsResponse;
import com.renvatro.android.smartpanicsNG.domain.Device;

import rest.ResponseCallback;
import rest.RestRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.account.AccountDetailFragment;

import app.account3.AccountFragment;

import app.device.UrlParams;

import network.RequestMode;

public class AccountUsersFragment extends Fragment {
    /**
     * Parsed rows behind the list; item clicks index into it by position, which matches the
     * adapter because the adapter is built over this same rows list.
     */
    RowsResponse usersResponse;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout retryLayout;
    private AppCompatButton retryButton;
    private RelativeLayout loadingLayout;
    /**
     * Raw text of the last successful response, or JSON restored from saved state; an empty string
     * means nothing is loaded yet and onViewCreated starts a request.
     */
    private String responseJson = "";
    private static final String LOG_TAG = "c";
    String accountId;
    /**
     * Set when a request starts and cleared once its callback has run.
     */
    boolean loading = false;
    private ListView listView;

    /**
     * Static accessors used from the anonymous callbacks to reach the fragment's views.
     */
    static RelativeLayout getLoadingLayout(AccountUsersFragment fragment) {
        return fragment.loadingLayout;
    }
    static SwipeRefreshLayout getSwipeRefresh(AccountUsersFragment fragment) {
        return fragment.swipeRefresh;
    }

    static void setResponseJson(AccountUsersFragment fragment, String response) {
        fragment.responseJson = response;
    }

    private void onCloseClick(View view) {
        getParentFragmentManager().popBackStack();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the parsed rows re-serialized, not the raw responseJson, under REST_RESPONSE;
        // onViewCreated reads that key back into responseJson and parses it again.
        outState.putString("REST_RESPONSE", new JsonParser().toJson(usersResponse));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null)
            accountId = getArguments().getString(AccountFragment.KEY_ACCOUNT_ID);
        ((TextView) view.findViewById(R.id.labelAccount)).setText(getArguments().getString(AccountFragment.KEY_ACCOUNT_NAME));
        ((ImageView) view.findViewById(R.id.ivIcon)).setImageResource(R.drawable.logo);
        ((TextView) view.findViewById(R.id.text_title)).setText(getArguments().getString(AccountFragment.KEY_TITLE));
        ((ImageView) view.findViewById(R.id.btnCerrar)).setOnClickListener(view1 -> onCloseClick(view1));
        swipeRefresh = view.findViewById(R.id.swipeContainer);
        retryLayout = view.findViewById(R.id.layoutReintentar);
        retryButton = view.findViewById(R.id.buttonReintentar);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUsers();
            }
        });

        listView = view.findViewById(R.id.list);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes the usersResponse rows directly, since the adapter
                // shows those rows in the same order.
                Device device = usersResponse.getRows().get(position);
                Fragment fragment;
                Bundle bundle = new Bundle();
                bundle.putString(AccountFragment.KEY_ACCOUNT_NAME, getArguments().getString(AccountFragment.KEY_ACCOUNT_NAME));
                // The detail screen gets the row as the device's JSON text, together with the
                // account name.
                bundle.putString(AccountFragment.KEY_INFO, device.getJson());
                fragment = new AccountDetailFragment();
                fragment.setArguments(bundle);
                // addToBackStack lets the back action return here; the fragment instance keeps its
                // fields meanwhile, which the reuse branch below relies on.
                getParentFragmentManager().beginTransaction().replace(R.id.flDataAccount, fragment).addToBackStack(null).commit();

            }
        });
        // Restored state takes precedence over whatever responseJson held, so a restored fragment
        // shows the saved rows instead of requesting them.
        if (savedInstanceState != null && savedInstanceState.containsKey("REST_RESPONSE")) {
            responseJson = savedInstanceState.getString("REST_RESPONSE");
        }
        loadingLayout = view.findViewById(R.id.loading);
        loadingLayout.setVisibility(View.GONE);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUsers();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.darkGrayRenvaTro,
                R.color.grayRenvaTro,
                R.color.darkGrayRenvaTro,
                R.color.black);

        // Empty responseJson means a first display, so the users are fetched; otherwise the list
        // is rebuilt from data already held, with no request.
        if (responseJson.equals("")) {
            loadUsers();
        } else {
            // After a restore the saved JSON has to be parsed again into usersResponse; when the
            // view is recreated from the back stack, savedInstanceState is null and the
            // usersResponse parsed earlier on this instance is reused as it is.
            if (savedInstanceState != null)
                usersResponse = (new JsonParser()).fromJson(responseJson, RowsResponse.class);
            if (savedInstanceState != null)
                listView.setAdapter(new AccountPhoneAdapter(getActivity(), usersResponse.getRows()));
            else
                listView.setAdapter(new AccountPhoneAdapter(getActivity(), usersResponse.getRows()));
        }
    }

    public void loadUsers() {
        loading = true;
        retryLayout.setVisibility(View.GONE);
        // Posting defers setRefreshing until the SwipeRefreshLayout's queued work runs, so the
        // spinner can show even when loadUsers is called from onViewCreated before layout.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                getSwipeRefresh(AccountUsersFragment.this).setRefreshing(true);
            }
        });

        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        // One CuentaId condition with accountId spliced in unquoted; for id 42 the text is
        // [{"property":"CuentaId","value":42}], which Uri.encode then escapes for the query.
        String filter = "[{\"property\":\"CuentaId\",\"value\":" + accountId + "}]";
        // Asks for page 1 with a limit of 1000, so an account with up to 1000 users comes back in
        // a single response.
        String url = RenvaTroApplication.getServerConfig().getHost() + ":" + port + "/rest/search/smartpaniccuenta?page=1&start=0&limit=1000&filter=" + Uri.encode(filter);
        url += UrlParams.buildQuery(false);
        RestRequest restRequest = new RestRequest(url, new ResponseCallback() {
            @Override
            public void onResponse(boolean succeed, String response) {
                // The response can arrive after the fragment has left its activity; returning
                // early keeps the toast and view code from running without one.
                if (getActivity() == null) return;
                if (getLoadingLayout(AccountUsersFragment.this) != null) {
                    getLoadingLayout(AccountUsersFragment.this).setVisibility(View.GONE);
                }
                getSwipeRefresh(AccountUsersFragment.this).post(new Runnable() {
                    @Override
                    public void run() {
                        getSwipeRefresh(AccountUsersFragment.this).setRefreshing(false);
                    }
                });

                if (succeed) {
                    // The raw text is kept before parsing so a later onViewCreated on the same
                    // instance can skip the request.
                    setResponseJson(AccountUsersFragment.this, response);
                    parseUsers(response);
                } else {
                    // On failure usersResponse, responseJson and the list keep their previous
                    // contents.
                    Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                }
                loading = false;
            }
        }, RequestMode.HYBRID);
        restRequest.execute();
    }

    /**
     * Builds a new RowsResponse from the response's rows array, keeping only Devices whose
     * parseJson returns true. A malformed body or a missing rows key is caught by the inner
     * handler and leaves an empty list, so the adapter is still replaced and the list shows no
     * rows.
     */
    void parseUsers(String response) {
        try {
            usersResponse = new RowsResponse();
            List<Device> list = new ArrayList<Device>();
            try {
                JSONObject json = new JSONObject(response);
                JSONArray rows = json.getJSONArray("rows");
                for (int i=0;i<rows.length(); i++) {
                    Device device = new Device();
                    if (device.parseJson(rows.getJSONObject(i))) {
                        list.add(device);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            usersResponse.setRows(list);
            listView.setAdapter(new AccountPhoneAdapter(getActivity(), usersResponse.getRows()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");
        View view = inflater.inflate(R.layout.account_users_fragment, container, false);
        return view;
    }
}
