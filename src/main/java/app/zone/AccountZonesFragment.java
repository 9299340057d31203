/*
 * Shows the zones of one account in a pull-to-refresh list, fetched from the REST zone endpoint
 * with a filter holding the account id. onViewCreated wires the views, then either rebuilds the
 * list from JSON saved by onSaveInstanceState or calls loadZones. loadZones builds a sorted,
 * filtered single-page query and sends it with the session token. Its callback stores the raw
 * response and passes it to parseZones, which reads the rows of the wrapped response and swaps in
 * a new adapter. A swipe clears the list before loading again.
 */
package app.zone;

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
import com.renvatro.android.smartpanicsNG.domain.awcc.Zone;
import com.renvatro.android.smartpanicsNG.domain.awcc.ZoneListResponse;

import rest.ResponseCallback;

import com.google.gson.Gson;

import app.account3.AccountFragment;

import app.device.UrlParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import rest.RestRequest;

public class AccountZonesFragment extends Fragment {

    private static final String TAG = "c";

    /**
     * Taken from the arguments in onViewCreated and written unquoted as the value of the last
     * filter entry.
     */
    String accountId;

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private List<Zone> zones = new ArrayList<>();
    /**
     * Empty means no list is held and onViewCreated starts a load. A network response here is the
     * wrapped form, while saved state holds a bare list.
     */
    private String responseJson = "";
    private RelativeLayout loadingLayout;
    private RelativeLayout emptyLayout;
    private AppCompatButton retryButton;

    /**
     * True from the start of loadZones until its callback finishes.
     */
    boolean loading = false;

    public AccountZonesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the zone list is saved, not the wrapped server response, so the restore below reads
        // it as a plain list.
        String jsonResults = new Gson().toJson(zones);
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
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // loadZones hides the retry panel before sending the request again.
                loadZones();
            }
        });

        listView = view.findViewById(R.id.list);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        if (savedInstanceState != null && savedInstanceState.containsKey("REST_RESPONSE")) {
            responseJson = savedInstanceState.getString("REST_RESPONSE");
        }

        loadingLayout = view.findViewById(R.id.loading);
        loadingLayout.setVisibility(View.GONE);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetList();
            }
        });
        refreshLayout.setColorSchemeResources(
                R.color.darkGrayRenvaTro, R.color.grayRenvaTro,
                R.color.darkGrayRenvaTro, R.color.black);

        // Empty text starts a network load; anything else means a list is already held or was
        // saved.
        if (responseJson.equals("")) {
            loadZones();
        } else {
            // With saved state, responseJson came from onSaveInstanceState and is a bare list, so
            // it parses as one. Without saved state, only the view was rebuilt and the existing
            // zones list is reused, since responseJson may then hold the wrapped response that
            // this parse could not read.
            if(savedInstanceState != null) {
                Type type = new com.google.gson.reflect.TypeToken<ArrayList<Zone>>(){}.getType();
                zones = new Gson().fromJson(responseJson, type);
                listView.setAdapter(new AccountZonesAdapter(getActivity(), zones));
            } else {
                listView.setAdapter(new AccountZonesAdapter(getActivity(), zones));
            }
        }
    }

    public void loadZones() {
        loading = true;
        emptyLayout.setVisibility(View.GONE);
        // Posted so the spinner starts from the view's message queue after the layout is in place.
        refreshLayout.post(new Runnable() {
           @Override
            public void run() {
               refreshLayout.setRefreshing(true);
            }
        });

        String port = String.valueOf(RenvaTroApplication.getSettings().getPort());
        String urlBase = RenvaTroApplication.getSettings().getHost() + ":" + port + "/Rest/Zona/";

        // Asks for page 1 from offset 0, sorted by orderCodigo ascending. Uri.encode
        // percent-encodes the sort JSON so its quotes, brackets and braces survive in the query.
        String urlParams = "page=1&start=0&sort=" + Uri.encode("[{\"property\":\"orderCodigo\",\"direction\":\"ASC\"}]");
        // Four property and value pairs; with account 15 the last one reads
        // {"property":"zon_iidcuenta","value":15}.
        String filter = Uri.encode("[{\"property\":\"zon_ccodigo:LIKENOT\",\"value\":\"PAR\"},"
                + "{\"property\":\"zon_ccodigo:NOT\",\"value\":\"0\"},"
                + "{\"property\":\"zon_ccodigo:ISNOTNULLOREMPTYTRIM\",\"value\":\"\"},"
                + "{\"property\":\"zon_iidcuenta\",\"value\":"
                + accountId
                + "}]");
        urlParams += "&filter=" + filter;
        // Page, start and limit are fixed, so one request passes limit=200 and no further pages
        // are requested.
        urlParams += "&limit=200";

        String url = urlBase + "?" + urlParams;
        // The buildQuery output is appended after limit=200 with no separator added here.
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

                // Success keeps the raw body before parsing. Failure shows a toast and stops the
                // spinner, and the retry panel keeps the hidden state loadZones gave it.
                if (success) {
                    setResponseJson(response);
                    parseZones(response);
                } else {
                    Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                    getRefreshLayout().setRefreshing(false);
                }

                loading = false;
            }

        });

        request.execute();
    }

    private void onCloseClicked(View view) { getParentFragmentManager().popBackStack(); }

    /**
     * The empty adapter clears the old rows at once while the reload runs.
     */
    private void resetList() {
        zones = new ArrayList<>();
        listView.setAdapter(new AccountZonesAdapter(getActivity(), zones));
        loadZones();
    }

    void parseZones(String response) {

        try {

            // The body is read as ZoneListResponse and only its rows are kept; malformed JSON
            // lands in the catch below.
            zones = new Gson().fromJson(response, ZoneListResponse.class).getRows();

            AccountZonesAdapter adapter = new AccountZonesAdapter(getActivity(), zones);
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
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.account_zone_fragment, container, false);
    }
}
