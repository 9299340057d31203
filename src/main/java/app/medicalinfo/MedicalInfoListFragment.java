/*
 * Lists the medical-info entries of one account and opens a detail fragment for a tapped entry. On
 * view creation it does one of three things: restores a list saved as JSON, reuses the list the
 * instance still holds, or calls loadMedicalInfo. The request callback stores the body and passes
 * it to showMedicalInfo, which rebuilds medicalInfoList and a fresh MedicalInfoAdapter.
 * Pull-to-refresh clears the list before loading again, and the swipe indicator serves as the
 * progress display. medicalInfoList is the shared state read by the adapter, the item-click
 * handler and onSaveInstanceState.
 */
package app.medicalinfo;

import com.google.gson.Gson;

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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.reflect.TypeToken;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.MedicalInfo;

import app.account3.AccountFragment;
import app.device.UrlParams;

import rest.ResponseCallback;
import rest.RestRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class MedicalInfoListFragment extends Fragment {
    private static final String TAG = "e";
    /**
     * Starts empty rather than null, so the adapter and onSaveInstanceState can use it before any
     * response arrives.
     */
    private ArrayList<MedicalInfo> medicalInfoList = new ArrayList<MedicalInfo>();
    private ListView listView;
    private RelativeLayout errorLayout;
    private RelativeLayout loadingLayout;
    private AppCompatButton retryButton;
    private SwipeRefreshLayout swipeRefresh;
    String accountId;
    /**
     * Non-empty once a response was received or a saved list restored; it decides whether
     * onViewCreated loads from the network.
     */
    private String responseJson = "";

    boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        View view = inflater.inflate(R.layout.account_infomedica_fragments, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        if (getArguments()!=null) {
            accountId = getArguments().getString(AccountFragment.KEY_ACCOUNT_ID);
        }

        ((TextView) view.findViewById(R.id.labelAccount)).setText(getArguments().getString(AccountFragment.KEY_ACCOUNT_NAME));
        ((TextView) view.findViewById(R.id.text_title)).setText(getArguments().getString(AccountFragment.KEY_TITLE));
        ((ImageView) view.findViewById(R.id.btnCerrar)).setOnClickListener(this::onCloseClicked);
        swipeRefresh = view.findViewById(R.id.swipeContainer);
        errorLayout = view.findViewById(R.id.layoutReintentar);
        retryButton = view.findViewById(R.id.buttonReintentar);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMedicalInfo();
            }
        });

        listView = view.findViewById(R.id.list);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // position indexes medicalInfoList directly, which holds because each adapter set
                // in this class is built on that same list object.
                MedicalInfo medicalInfo = medicalInfoList.get(position);
                Bundle bundle = new Bundle();
                bundle.putString(AccountFragment.KEY_ACCOUNT_NAME, getArguments().getString(AccountFragment.KEY_ACCOUNT_NAME));
                bundle.putParcelable(AccountFragment.KEY_INFO, medicalInfo);
                Fragment f = new MedicalInfoDetailFragment();
                f.setArguments(bundle);
                // Replacing the container and adding to the back stack lets the detail's close
                // button pop back here. This fragment instance, with its fields, is kept while on
                // the back stack.
                getParentFragmentManager().beginTransaction().replace(R.id.flDataAccount, f).addToBackStack(null).commit();
            }
        });



        // The saved value is the serialized list from onSaveInstanceState, not the raw server
        // body. Both are JSON arrays of MedicalInfo, so they parse the same way.
        if (savedInstanceState != null && savedInstanceState.containsKey("REST_RESPONSE")) {

            responseJson = savedInstanceState.getString("REST_RESPONSE");
        }

        loadingLayout = view.findViewById(R.id.loading);
        loadingLayout.setVisibility(View.GONE);

        // Set up the refresh listener
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetAndLoad();
            }
        });

        // Set up the color scheme
        swipeRefresh.setColorSchemeResources(R.color.darkGrayRenvaTro,
                R.color.grayRenvaTro,
                R.color.darkGrayRenvaTro,
                R.color.black);

        // With nothing loaded, the list is fetched from the network. With saved state, it is
        // rebuilt from JSON. Otherwise the view is being recreated on an instance that still holds
        // its list, for example on return from the detail screen, so that list is reattached as
        // is.
        if (responseJson.equals("")) {
            loadMedicalInfo();
        } else {
            if (savedInstanceState != null) {
                Type listType = new TypeToken<ArrayList<MedicalInfo>>() {}.getType();
                medicalInfoList  = new Gson().fromJson(responseJson, listType);
                listView.setAdapter(new MedicalInfoAdapter(getActivity(), medicalInfoList));
            } else {
                listView.setAdapter(new MedicalInfoAdapter(getActivity(), medicalInfoList));
            }
        }
    }

    private void onCloseClicked(View v) {

        getParentFragmentManager().popBackStack();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        // Serializes the current list, so an empty list saves "[]". On restore that non-empty
        // string rebuilds an empty list instead of triggering a reload.
        outState.putString("REST_RESPONSE", new Gson().toJson(medicalInfoList));
        super.onSaveInstanceState(outState);
    }

    private void resetAndLoad() {
        // A new empty list and adapter are set first, so old rows disappear while the refresh
        // runs.
        medicalInfoList =  new ArrayList<MedicalInfo>();
        listView.setAdapter(new MedicalInfoAdapter(getActivity(), medicalInfoList));
        loadMedicalInfo();
    }

    public void loadMedicalInfo() {
        loading = true;
        errorLayout.setVisibility(View.GONE);
        // setRefreshing is posted to the view's message queue so it runs after layout, which
        // matters when loading starts during onViewCreated.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        // For id "7" the path is "/Rest/Cuenta/7/MedicalInfo?page=1&start=0", followed by the
        // query from UrlParams.buildQuery(false).
        String url = RenvaTroApplication.getServerConfig().getHost() + ":"+ port + "/Rest/Cuenta/" + accountId + "/MedicalInfo?page=1&start=0";
        url += UrlParams.buildQuery(false);
        String token = RenvaTroApplication.getSession().getToken();
        final RestRequest request = new RestRequest(url, token, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                // A detached fragment drops the result before touching any view.
                if (getActivity() == null) {
                    return;
                }
                if (loadingLayout != null)
                    loadingLayout.setVisibility(View.GONE);
                if (success) {
                    responseJson = result;
                    showMedicalInfo(result);
                } else {
                    // On failure the current list stays on screen and a toast reports the
                    // connection error.
                    Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                    swipeRefresh.setRefreshing(false);
                }
                loading = false;
            }
        });
        request.execute();
    }

    void showMedicalInfo(String response) {

        // On a parse error the previous list stays; the refresh indicator stops and a toast
        // reports it.
        try {
            Type listType = new TypeToken<ArrayList<MedicalInfo>>() {}.getType();
            medicalInfoList = new Gson().fromJson(response, listType);
            // A fresh adapter is built on each response rather than updating the old one, so the
            // adapter always wraps the current medicalInfoList object.
            listView.setAdapter(new MedicalInfoAdapter(getActivity(), medicalInfoList));
            swipeRefresh.setRefreshing(false);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
            swipeRefresh.setRefreshing(false);
        }
    }
}
