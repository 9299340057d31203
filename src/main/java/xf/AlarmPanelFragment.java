/*
 * Shows the alarm panel details of one account, loaded through two REST calls. requestPanel
 * fetches the account's panel row, and showPanel fills the location, cellphone, SIM and company
 * views from it. showPanel then either reuses a cached panel type catalog or calls
 * requestPanelCatalog, and fillDescriptions matches that catalog against the panel's codes to fill
 * the panel and equipment descriptions. Both raw JSON replies are kept in fields and saved in the
 * instance state, so a recreated fragment redraws without asking the server again. A failed call
 * shows a toast and a retry layout, and the retry button restarts from requestPanel.
 */
package xf;

import json.JsonParser;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.CatalogResponse;
import com.renvatro.android.smartpanicsNG.domain.awcc.CatalogRow;
import com.renvatro.android.smartpanicsNG.domain.awcc.PanelDetail;
import com.renvatro.android.smartpanicsNG.domain.awcc.PanelListResponse;

import rest.ResponseCallback;
import rest.RestRequest;

import java.util.List;

import app.account3.AccountFragment;

import app.device.UrlParams;

public class AlarmPanelFragment extends Fragment {
    TextView panelText;
    TextView locationText;
    TextView cellphoneIdText;
    TextView equipmentText;
    TextView sim1Text;
    TextView sim2Text;
    TextView company1Text;
    TextView company2Text;
    /**
     * Holds row 0 of the panel reply. showPanel sets it and fillDescriptions reads it, so it stays
     * null until a panel reply has been parsed.
     */
    PanelDetail panelDetail;
    private static final String TAG = "b";
    String accountId;
    /**
     * Raw JSON of the last successful panel reply. Empty means there is none yet, which makes
     * onViewCreated request it.
     */
    private String restResponse = "";
    /**
     * Raw JSON of the catalog reply. It stays empty after a failed call, so the next showPanel
     * requests the catalog again.
     */
    private String catalogResponse = "";
    private RelativeLayout reintentarLayout;
    private AppCompatButton reintentarButton;
    private RelativeLayout loadingLayout;

    private void onCloseClicked(View view) {
        // Pops the back stack, which returns to the fragment shown before this one.
        getParentFragmentManager().popBackStack();
    }

    // Fills panel and equipment descriptions from the panel type catalog.
    private void fillDescriptions(String json) {
        try {
            JsonParser jsonParser = new JsonParser();
            CatalogResponse catalog = jsonParser.fromJson(json, CatalogResponse.class);
            List<CatalogRow> rows = catalog.getRows();

            // The loop does not stop at a match, so if several rows share a code, the last row's
            // description wins. The two checks are independent, so one row can fill both views.
            // Codes are trimmed on both sides, so " 12" matches "12 ".
            for (CatalogRow row : rows) {
                if (panelDetail.getCodigo().trim().equals(row.getCodigo().trim())) {
                    panelText.setText(row.getDescripcion());
                }

                if (panelDetail.getGrps().trim().equals(row.getCodigo().trim())) {
                    equipmentText.setText(row.getDescripcion());
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both raw replies are saved so that a recreated fragment can rebuild the screen without
        // network calls.
        outState.putString("PANEL_REST_RESPONSE", restResponse);
        outState.putString("PANEL_EXTRA_DATA_REST_RESPONSE", catalogResponse);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            accountId = getArguments().getString(AccountFragment.KEY_ACCOUNT_ID);
        }
        TextView txtAccountText = view.findViewById(R.id.labelAccount);
        txtAccountText.setText(getArguments().getString(AccountFragment.KEY_ACCOUNT_NAME));

        TextView txtTVTitle = view.findViewById(R.id.text_title);
        txtTVTitle.setText(getArguments().getString(AccountFragment.KEY_TITLE));

        ImageView btnCerrar = view.findViewById(R.id.btnCerrar);
        btnCerrar.setOnClickListener(v -> onCloseClicked(v));

        panelText = view.findViewById(R.id.textViewPanel);
        locationText = view.findViewById(R.id.textViewUbicacion);
        cellphoneIdText = view.findViewById(R.id.textViewCelullarId);
        equipmentText = view.findViewById(R.id.textViewEquipo);
        sim1Text = view.findViewById(R.id.textViewSim1);
        sim2Text = view.findViewById(R.id.textViewSim2);
        company1Text = view.findViewById(R.id.textViewEmpresa1);
        company2Text = view.findViewById(R.id.textViewEmpresa2);
        reintentarLayout = view.findViewById(R.id.layoutReintentar);
        reintentarButton = view.findViewById(R.id.buttonReintentar);
        reintentarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPanel();
            }
        });

        loadingLayout = view.findViewById(R.id.loading);
        loadingLayout.setVisibility(View.GONE);

        // The cached replies must be restored before the check below, because showPanel reads
        // catalogResponse to decide whether the catalog still needs fetching.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("PANEL_REST_RESPONSE")) {
                restResponse = savedInstanceState.getString("PANEL_REST_RESPONSE");
            }

            if (savedInstanceState.containsKey("PANEL_EXTRA_DATA_REST_RESPONSE")) {
                catalogResponse = savedInstanceState.getString("PANEL_EXTRA_DATA_REST_RESPONSE");
            }
        }

        // An empty value means no panel reply survived, so the panel is fetched. Otherwise the
        // screen is redrawn from the cached JSON.
        if (restResponse.equals("")) {
            requestPanel();
        } else {
            showPanel(restResponse);
        }

        TextView txtcell_phone_connection = view.findViewById(R.id.cell_phone_connection);
        // The color comes from a string resource. Color.parseColor throws if that text is not a
        // valid color.
        txtcell_phone_connection.setTextColor(Color.parseColor(getString(R.string.text_color)));
    }

    public void requestPanelCatalog() {
        // Hides the retry layout and shows the spinner until the callback answers.
        reintentarLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        // Asks for one page of up to 500 catalog rows. Codes found only on later rows are never
        // matched by fillDescriptions.
        String url = RenvaTroApplication.getServerConfig().getHost() + ":" + port + "/Rest/t_paneles/?page=1&start=0&limit=500";
        url += UrlParams.buildQuery(false);
        String authorization = RenvaTroApplication.getSession().getAuthorization();

        RestRequest restRequest = new RestRequest(url, authorization, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                // The reply is dropped when getActivity() is null. The Toast below uses getActivity() as its Context.
                if (getActivity() == null) {
                    return;
                }

                // The spinner is hidden for both success and failure; a failure offers retry.
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }

                // Only a successful reply is cached. After a failure catalogResponse stays empty,
                // so the retry path fetches the catalog again.
                if (success) {
                    catalogResponse = response;
                    fillDescriptions(catalogResponse);
                } else {
                    Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                    // The retry button calls requestPanel, which fetches the panel again and then,
                    // through showPanel, the catalog.
                    reintentarLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        restRequest.execute();
    }

    public void requestPanel() {
        reintentarLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        // The filter is a JSON array that selects the panel whose pan_iidcuenta equals accountId,
        // which is inserted unquoted and then URL-encoded. For accountId 57 it reads
        // [{"property":"pan_iidcuenta","value":57}] before encoding, and limit=1 asks for a single
        // row.
        String url = RenvaTroApplication.getServerConfig().getHost() + ":" + port + "/Rest/panel/?page=1&start=0&limit=1&filter=" +
                Uri.encode("[{\"property\":\"pan_iidcuenta\",\"value\":" + accountId + "}]");
        url += UrlParams.buildQuery(false);
        String authorization = RenvaTroApplication.getSession().getAuthorization();

        RestRequest restRequest = new RestRequest(url, authorization, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                // The reply is dropped when getActivity() is null. The Toast below uses getActivity() as its Context.
                if (getActivity() == null) {
                    return;
                }

                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }

                if (success) {
                    // The reply is cached before drawing so that onSaveInstanceState can store it.
                    restResponse = response;
                    showPanel(restResponse);
                } else {
                    Toast.makeText(getActivity(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
                    reintentarLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        restRequest.execute();
    }

    void showPanel(String restResponse) {
        try {
            JsonParser jsonParser = new JsonParser();
            PanelListResponse panelList = jsonParser.fromJson(restResponse, PanelListResponse.class);

            // Only the first row is used. An empty rows list throws here and the catch prints it,
            // so the views are not filled and the catalog is not requested.
            panelDetail = panelList.getRows().get(0);
            cellphoneIdText.setText(panelDetail.getCelular());
            locationText.setText(panelDetail.getUbicacion());
            // String.valueOf hands setText text. A bare numeric value passed to setText(int) would
            // be read as a resource id instead.
            company1Text.setText(String.valueOf(panelDetail.getEmpresa1()));
            company2Text.setText(String.valueOf(panelDetail.getEmpresa2()));
            sim1Text.setText(panelDetail.getSim1());
            sim2Text.setText(panelDetail.getSim2());

            // The catalog is looked up only after panelDetail is set, because fillDescriptions
            // compares the catalog against its codes.
            if (!"".equals(catalogResponse))
                fillDescriptions(catalogResponse);
            else {
                requestPanelCatalog();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.account_alarmpanel_fragments, container, false);
    }
}
