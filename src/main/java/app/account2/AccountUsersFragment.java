/*
 * Shows the users of one account in a pull-to-refresh list and fetches them from the REST server
 * when no copy is held. onViewCreated wires the views, then either rebuilds the list from JSON
 * saved by onSaveInstanceState or calls loadUsers. loadUsers builds the URL from the application
 * settings and the account id and sends it with the session token. Its callback stores the raw
 * response and hands it to parseUsers, which swaps in a new adapter. A swipe clears the list and
 * loads again, and a failed request shows a retry panel.
 */
package app.account2;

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
import com.renvatro.android.smartpanicsNG.domain.awcc.User;

import java.lang.reflect.Type;
import java.util.ArrayList;

import com.google.gson.Gson;

import app.account3.AccountFragment;

import app.device.UrlParams;

import rest.ResponseCallback;
import rest.RestRequest;

public class AccountUsersFragment extends Fragment {

    private static final String TAG = "g";

    /**
     * Read from the arguments in onViewCreated and placed in the request path by loadUsers.
     */
    String accountId;

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private ArrayList<User> users = new ArrayList<>();
    /**
     * Empty means no list is held, which makes onViewCreated start a network load. Otherwise it
     * holds either the last response body or the JSON restored from saved state.
     */
    private String responseJson = "";
    private RelativeLayout loadingLayout;
    private RelativeLayout emptyLayout;
    private AppCompatButton retryButton;

    /**
     * True from the start of loadUsers until its callback finishes.
     */
    boolean loading = false;

    public AccountUsersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The parsed list, not the raw response, is saved, so the restore in onViewCreated can
        // read it back as a list of users.
        String jsonResults = new Gson().toJson(users);
        outState.putString("REST_RESPONSE", jsonResults);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments()!=null) {
            accountId = getArguments().getString(AccountFragment.KEY_ACCOUNT_ID);
        }

        ((TextView) view.findViewById(R.id.labelAccount)).setText(getArguments().getString(AccountFragment.KEY_ACCOUNT_NAME));
        ((TextView) view.findViewById(R.id.text_title)).setText(getArguments().getString(AccountFragment.KEY_TITLE));
        ImageView btnCerrar = view.findViewById(R.id.btnCerrar);
        btnCerrar.setOnClickListener(this::onCloseClicked);

        refreshLayout = view.findViewById(R.id.swipeContainer);
        emptyLayout = view.findViewById(R.id.layoutReintentar);
        retryButton = view.findViewById(R.id.buttonReintentar);
        retryButton.setOnClickListener(this::onRetryClicked);

        listView = view.findViewById(R.id.list);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(AccountUsersFragment::onItemClicked);

        if (savedInstanceState != null && savedInstanceState.containsKey("REST_RESPONSE")) {
            responseJson = savedInstanceState.getString("REST_RESPONSE");
        }

        loadingLayout = view.findViewById(R.id.loading);
        // The full loading panel starts hidden; progress is shown by the swipe spinner instead.
        loadingLayout.setVisibility(View.GONE);

        refreshLayout.setOnRefreshListener(this::resetList);
        refreshLayout.setColorSchemeResources(
                R.color.darkGrayRenvaTro, R.color.grayRenvaTro,
                R.color.darkGrayRenvaTro, R.color.black);

        // A held value with saved state is parsed again. Without saved state, this fragment
        // instance kept its fields while only its view was rebuilt, so the current users list is
        // reused.
        if (responseJson.equals("")) {
            loadUsers();
        } else {
            if(savedInstanceState != null) {
                // The TypeToken carries the generic list type, which Gson needs to build User
                // objects instead of plain maps.
                Type type = new com.google.gson.reflect.TypeToken<ArrayList<User>>(){}.getType();
                users = new Gson().fromJson(responseJson, type);
                listView.setAdapter(new AccountUsersAdapter(getActivity(), users));
            } else {
                listView.setAdapter(new AccountUsersAdapter(getActivity(), users));
            }
        }
    }

    public void loadUsers() {
        loading = true;
        emptyLayout.setVisibility(View.GONE);
        // Posted so the spinner is started from the view's message queue, after the layout is in
        // place.
        refreshLayout.post(this::showRefreshing);

        String port = String.valueOf(RenvaTroApplication.getSettings().getPort());
        // Example: host H, port 8080 and account 15 give
        // H:8080/Rest/Cuenta/15/Usuario?page=0&start=0. The buildQuery output is then appended
        // with no separator added here.
        String urlBase = RenvaTroApplication.getSettings().getHost() + ":" + port + "/Rest/Cuenta/" + accountId + "/Usuario";
        String urlParams = "page=0&start=0";

        String url = urlBase + "?" + urlParams;
        url += UrlParams.buildQuery(false);

        String token = RenvaTroApplication.getSessionManager().getSessionToken();
        RestRequest request = new RestRequest(url, token, new ResponseCallback() {

            @Override
            public void onResponse(boolean success, String response) {
                // When getActivity() is null the response is dropped before any view is touched. In that
                // case loading stays true.
                if (getActivity() == null)
                    return;

                if (getLoadingLayout() != null) {
                    getLoadingLayout().setVisibility(View.GONE);
                }

                // A successful response is kept in responseJson before parsing. A failure shows
                // a toast, stops the spinner and shows the retry panel.
                if (success) {
                    setResponseJson(response);
                    parseUsers(response);
                } else {
                    Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                    getRefreshLayout().setRefreshing(false);
                    emptyLayout.setVisibility(View.VISIBLE);
                }

                loading = false;
            }

        });

        request.execute();
    }

    private void showRefreshing() {
        refreshLayout.setRefreshing(true);
    }

    private void onCloseClicked(View view) { getParentFragmentManager().popBackStack(); }

    private void onRetryClicked(View view) { loadUsers(); }

    private static void onItemClicked(AdapterView parent, View v, int position, long id) { }

    /**
     * The empty adapter clears the old rows at once while the reload runs; responseJson keeps its
     * old value until the new response arrives.
     */
    private void resetList() {
        users = new ArrayList<>();
        listView.setAdapter(new AccountUsersAdapter(getActivity(), users));
        loadUsers();
    }

    /**
     * A parse error shows the connection error and stops the spinner. The previous adapter stays
     * in place.
     */
    void parseUsers(String response) {

        try {

            Type type = new com.google.gson.reflect.TypeToken<ArrayList<User>>(){}.getType();
            users = new Gson().fromJson(response, type);

            // A new adapter is built for each parse, so its constructor marks the headers on the
            // fresh list.
            AccountUsersAdapter adapter = new AccountUsersAdapter(getActivity(), users);
            listView.setAdapter(adapter);

            refreshLayout.setRefreshing(false);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
            refreshLayout.setRefreshing(false);
        }
    }

    private RelativeLayout getLoadingLayout() { return loadingLayout; }

    private SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    private void setResponseJson(String responseJson) {
        this.responseJson = responseJson;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.account_users_fragment, container, false);
    }
}
